package aquintos.deltamodel.data;

/**
 * Stand-in for the host's type IRevertInfo.
 */
public interface IRevertInfo {
}
