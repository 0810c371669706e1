package aquintos.mdf.filesupport.filehandler;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's event telling that managed files of a model were changed.
 */
public class ManagedFilesChangedEvent {

  /** The kinds of change. */
  public enum TYPE {
    /** The files changed. */
    CHANGED,
    /** Locks of the files were undone. */
    UNDO_LOCKS,
    /** All managed files are to be refreshed. */
    ALL
  }

  private final MDFOutermostPackage _outermostPackage;
  private final Collection<MDFFile> _managedFiles;
  private final TYPE _type;

  public ManagedFilesChangedEvent(MDFOutermostPackage outermostPackage, Collection<MDFFile> managedFiles, TYPE type) {
    _outermostPackage = outermostPackage;
    _managedFiles = managedFiles;
    _type = type;
  }

  @Override
  public String toString() {
    return "ManagedFilesChangedEvent[" + _type + ", " + _managedFiles + " in " + _outermostPackage + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }
}
