package aquintos.mdf.filesupport;

/**
 * Stand-in for the host's type IManagedFiles.
 */
public interface IManagedFiles {
}
