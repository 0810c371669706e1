package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.scope.IMDFClientScopeHandler;
import aquintos.mdf.scope.MDFScopeChangeEvent;
import aquintos.mdf.scope.MDFScopeRoot;

import java.util.Collection;

/**
 * Action that can undo scope changes when artifacts that were previously not in scope should be added.
 */
public class MDFAddToScopeUndoAction extends AbstractMDFScopeChangeUndoAction
{

   private Collection<MDFScopeRoot> _scopeRootsAdded;

   /**
    * Creates an undoable scope change action.
    * 
    * @param scopeHandler
    *             The scope handler for which the scope change should be undone.
    * @param scope
    *             The scope for which the scope change should be undone.
    * @param scopeRootsAdded
    *             The scope roots that have been added to the scope.
    */
   public MDFAddToScopeUndoAction(IMDFClientScopeHandler scopeHandler, AbstractMDFScope scope, Collection<MDFScopeRoot> scopeRootsAdded)
   {
      super(scopeHandler, scope);
      _scopeRootsAdded = scopeRootsAdded;
   }

   public void undo()
   {
      // Removes each added root by XMIID, then notifies with ARTIFACTS_REMOVED.
      _scopeRootsAdded.forEach(scopeRoot -> _scope.removeScopeEntry(scopeRoot.getXmiid()));
      fireScopeChanged(MDFScopeChangeEvent.MDFScopeChangeEventType.ARTIFACTS_REMOVED);
   }

   public void redo()
   {
      // Re-adds the same roots. The collection is held as given, so it must stay unchanged between
      // undo and redo.
      _scopeRootsAdded.forEach(_scope::addToScope);
      fireScopeChanged(MDFScopeChangeEvent.MDFScopeChangeEventType.ARTIFACTS_ADDED);
   }
}
