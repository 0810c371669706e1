package aquintos.mdf.bridge;

/**
 * Stand-in for the host's type IMDFModelBridge.
 */
public interface IMDFModelBridge<T, U, V> {
}
