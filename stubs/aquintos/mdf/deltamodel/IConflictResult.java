package aquintos.mdf.deltamodel;

/**
 * Stand-in for the host's type IConflictResult.
 */
public interface IConflictResult {
}
