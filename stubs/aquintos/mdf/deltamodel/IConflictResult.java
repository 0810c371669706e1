package aquintos.mdf.deltamodel;

/**
 * Stand-in for the host's result of an update conflict; only passed on here.
 */
public interface IConflictResult {
}
