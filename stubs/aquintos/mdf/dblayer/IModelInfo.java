package aquintos.mdf.dblayer;

/**
 * Stand-in for the host's type IModelInfo.
 */
public interface IModelInfo {
}
