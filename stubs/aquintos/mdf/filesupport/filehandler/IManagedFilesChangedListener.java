package aquintos.mdf.filesupport.filehandler;

/**
 * Stand-in for the host's listener for changes of managed files.
 */
public interface IManagedFilesChangedListener {

  void managedFilesChanged(ManagedFilesChangedEvent event);
}
