/*
 * Holds a single, process-wide list of listeners for managed file changes. Adding and removing
 * listeners synchronize on the instance. Notification builds one event and decides whether it
 * should be sent. It then copies the list under the lock and calls the listeners outside it. A
 * listener can therefore register or unregister during a callback without disturbing the loop.
 */
package vi.mdf.nodsl.modeling.util.filesupport.managedfiles;

import aquintos.mdf.filesupport.filehandler.IManagedFilesChangedListener;
import aquintos.mdf.filesupport.filehandler.ManagedFilesChangedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Handler providing ManagedFilesChangedListener registratation and notification methods.
 * 
 */
public final class ManagedFilesListenerHandler
{

   private static final ManagedFilesListenerHandler instance = new ManagedFilesListenerHandler();

   private List<IManagedFilesChangedListener> _managedFilesChangedListeners;

   private ManagedFilesListenerHandler()
   {
      // singleton
      _managedFilesChangedListeners = new ArrayList<>();
   }

   /**
    * 
    * @return singleton instance
    */
   public static ManagedFilesListenerHandler getInstance()
   {
      return instance;
   }

   /**
    * Registers listener for changes of managed files.
    * 
    * @param listener
    */
   public synchronized void addManagedFileChangedListener(IManagedFilesChangedListener listener)
   {
      // A listener equal to one already registered is ignored, so each one is notified at most
      // once per event.
      if (!_managedFilesChangedListeners.contains(listener))
      {
         _managedFilesChangedListeners.add(listener);
      }
   }

   /**
    * Removes listener for changes of managed files.
    * 
    * @param listener
    */
   public synchronized void removeManagedFileChangedListener(IManagedFilesChangedListener listener)
   {
      // Removing a listener that is not registered has no effect.
      this._managedFilesChangedListeners.remove(listener);
   }

   /**
    * Notifies registered listeners about the removal, addition or change of the specified managed files.
    * 
    * @param outermostPackage
    * @param managedFiles
    * @param eventType
    */
   public void notifyToFillCache(MDFOutermostPackage outermostPackage, Collection<MDFFile> managedFiles,
         ManagedFilesChangedEvent.TYPE eventType)
   {
      final ManagedFilesChangedEvent managedFileChangedEvent =
         new ManagedFilesChangedEvent(outermostPackage, managedFiles, eventType);
      // CHANGED and UNDO_LOCKS events are sent only when managedFiles is non-null and non-empty,
      // so CHANGED with an empty list is dropped. Every other type is sent even with a null
      // collection.
      if (!((ManagedFilesChangedEvent.TYPE.CHANGED == eventType) || (ManagedFilesChangedEvent.TYPE.UNDO_LOCKS == eventType))
            || (managedFiles != null) && !managedFiles.isEmpty())
      {
         final List<IManagedFilesChangedListener> copyOfManagedFilesChangedListeners;
         synchronized (this)
         {
            // The snapshot is taken under the lock, so concurrent add or remove calls cannot alter
            // the list while it is being iterated.
            copyOfManagedFilesChangedListeners = new ArrayList<>(_managedFilesChangedListeners);
         }
         for (final IManagedFilesChangedListener listener : copyOfManagedFilesChangedListeners)
         {
            // An exception thrown by a listener propagates and leaves the later listeners in the
            // snapshot uncalled.
            listener.managedFilesChanged(managedFileChangedEvent);
         }
      }
   }

}
