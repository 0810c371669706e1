package aquintos.mdf.filesupport.filehandler;

/**
 * Stand-in for the host's type IManagedFilesChangedListener.
 */
public interface IManagedFilesChangedListener {
}
