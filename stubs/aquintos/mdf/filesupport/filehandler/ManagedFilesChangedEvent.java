package aquintos.mdf.filesupport.filehandler;

/**
 * Stand-in for the host's class ManagedFilesChangedEvent.
 */
public class ManagedFilesChangedEvent {
}
