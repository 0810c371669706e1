package aquintos.mdf;

/**
 * Stand-in for the host's type IMDFModelAccess.
 */
public interface IMDFModelAccess<T, U> {
}
