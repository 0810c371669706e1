package aquintos.mdf.creation;

/**
 * Stand-in for the host's type IMDFObjectCreator.
 */
public interface IMDFObjectCreator {
}
