package vi.mdf.nodsl.modeling.util.scope;

import aquintos.core.mm.container.MDFDeleteChange;
import aquintos.core.mm.container.MDFRelationChange;
import aquintos.mdf.scope.ActiveScopeRoots;
import aquintos.mdf.scope.IMDFScope;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.container.ModelChangeVisitor;

/**
 * This class removes <code>MDFObject</code> instances from the scope where required.
 */
final class ChangedScopeListener extends ModelChangeVisitor<Object>
{
   /**
    * The handler whose scopes are read on every change; it is set once in the constructor.
    */
   private AbstractMDFScopeHandler _scopeHandler;

   /**
    * Creates new instance.
    * 
    * @param scopeHandler
    *             The scope handler the listener acts on.
    */
   public ChangedScopeListener(AbstractMDFScopeHandler scopeHandler)
   {
      _scopeHandler = scopeHandler;
   }

   /**
    * Removes deleted elements from all scopes of the scope handler.
    * 
    * <p>
    * Deletes caused by redo, undo, dynamic load or dynamic unload are ignored.
    * </p>
    */
   @Override
   public void handleDelete(Object containerToBeNavigated, MDFDeleteChange<Object> deleteChange)
   {
      // Changes replayed by undo or redo, or caused by dynamic load or unload, leave every scope
      // untouched. Only other deletes remove scope entries.
      if (deleteChange._causedByRedo || deleteChange._causedByUndo || deleteChange._causedByDynamicLoad
               || deleteChange._causedByDynamicUnload)
      {
         return;
      }

      Map<String, IMDFScope> mdfScopes = _scopeHandler.getScopes();

      // Every scope of the handler drops the deleted XMIID, not only the active one. Null map
      // values are skipped.
      for (IMDFScope mdfScope : mdfScopes.values())
      {
         if (mdfScope == null)
         {
            continue;
         }

         mdfScope.removeScopeEntry(deleteChange._xmiid);
      }
   }

   @Override
   public void handleRelationChange(Object containerToBeNavigated, MDFRelationChange<Object> mdfRelationChange)
   {
      if (mdfRelationChange._causedByRedo || mdfRelationChange._causedByUndo || mdfRelationChange._causedByDynamicLoad
               || mdfRelationChange._causedByDynamicUnload)
      {
         return;
      }

      IMDFScope activeScope = _scopeHandler.getActiveScope();
      // Only composite relation changes are handled, and only while an active scope exists.
      if (activeScope == null || !mdfRelationChange._relationInfo.isToTargetIsComposite())
      {
         // no handling required if we don't have an active scope or if the navigation is not composite
         return;
      }

      MDFObject oldOpposite = mdfRelationChange._oldOpposite;
      MDFObject newOpposite = mdfRelationChange._newOpposite;
      Collection<MDFObject> elementsInActiveTemporaryScope = _scopeHandler.getElementsInActiveTemporaryScope();
      // This check runs first. When it matches, only the old opposite is removed and the new
      // opposite is not checked.
      if (artifactIsScheduledForRemoveAndIsInTempScope(oldOpposite, elementsInActiveTemporaryScope))
      {
         // if oldOpposite scheduled for remove remove from scope (since we temporary loaded scheduled for remove elements
         // too)
         activeScope.removeScopeEntry(oldOpposite.getXMIID());
      }
      else if (oldOpposite == null && artifactIsInScopeOrChildOfATempScopeRoot(newOpposite, elementsInActiveTemporaryScope))
      {
         // if not connected to anything now remove from scope
         activeScope.removeScopeEntry(newOpposite.getXMIID());
      }
   }

   /**
    * True only when the old opposite is non-null, scheduled for remove and among the active
    * temporary scope elements.
    */
   private boolean artifactIsScheduledForRemoveAndIsInTempScope(MDFObject oldOpposite, Collection<MDFObject> elementsInActiveTemporaryScope)
   {
      return oldOpposite != null && oldOpposite.isScheduledForRemove() && elementsInActiveTemporaryScope.contains(oldOpposite);
   }

   /**
    * True only when newOpposite is itself a temporary scope element and is still reached from
    * another temporary root or from the handler's active scope roots.
    */
   private boolean artifactIsInScopeOrChildOfATempScopeRoot(MDFObject newOpposite, Collection<MDFObject> elementsInActiveTemporaryScope)
   {
      if (newOpposite != null && elementsInActiveTemporaryScope.contains(newOpposite))
      {
         // newOpposite's own XMIID is left out so that it cannot count as in scope only because it
         // is a root. Example: temporary elements A, B, C with newOpposite B give roots {A, C}.
         Set<String> rootXmiidsInTemporaryScopeWithoutNewOpposite = elementsInActiveTemporaryScope.stream()
                  .map(MDFObject::mdfGetXMIID)
                  .filter(xmiid -> !xmiid.equals(newOpposite.mdfGetXMIID()))
                  .collect(Collectors.toSet());

         // The active scope roots are checked only after the other temporary roots fail.
         if (MDFScopeUtil.isInScope(newOpposite, ActiveScopeRoots.build(rootXmiidsInTemporaryScopeWithoutNewOpposite))
                  || MDFScopeUtil.isInScope(newOpposite, ActiveScopeRoots.build(_scopeHandler.getActiveScopeRootXmiids(false))))
         {
            return true;
         }
      }

      return false;
   }
}
