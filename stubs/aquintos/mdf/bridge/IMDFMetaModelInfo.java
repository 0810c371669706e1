package aquintos.mdf.bridge;

/**
 * Stand-in for the host's type IMDFMetaModelInfo.
 */
public interface IMDFMetaModelInfo {
}
