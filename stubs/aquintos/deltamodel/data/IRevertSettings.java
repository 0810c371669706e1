package aquintos.deltamodel.data;

/**
 * Stand-in for the host's type IRevertSettings.
 */
public interface IRevertSettings {
}
