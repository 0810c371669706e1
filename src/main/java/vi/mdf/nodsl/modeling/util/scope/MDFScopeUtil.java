package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.scope.ActiveScopeRoots;
import aquintos.mdf.scope.IMDFScope;
import aquintos.mdf.scope.IMDFScopeHandler;
import aquintos.mdf.scope.IScopeChangeVisitor;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * A utility class for scope handling.
 * Provides convenient methods to set model objects as (in scope or navigable) or to handle those states. 
 *
 */
public class MDFScopeUtil {

    /**
     * Sets an object as in scope if it supports flags. 
     * It does not check if scope is active or if out of scope navigable is set!
     * <br/><br/>
     * <i>This method is intended for middleware only!</i> 
     * 
     * @param object The object to be marked as in scope
     */
    public static void markAsInScope(Object object) {
        // Objects without scope flags, including null, are skipped silently.
        if (object instanceof GMDObject) {
            ((GMDObject) object).setInScope(true);
        }
    }

    /**
     * Sets an object as not in scope if it supports flags. 
     * It does not check if scope is active or if out of scope navigable is set!
     * <br/><br/>
     * <i>This method is intended for middleware only!</i> 
     * 
     * @param object The object to be marked as not in scope
     */
    public static void markAsNotInScope(Object object) {
        if (object instanceof GMDObject) {
            ((GMDObject) object).setInScope(false);
        }
    }
    
    /**
     * Sets an object as out of scope navigable and not in scope. If the outermost package has an authority provider,
     * the authorization-relevant children of the object are set as out of scope navigable as well.
     * The parents are marked recursively until a parent is already out of scope navigable.
     * <br/><br/>
     * <i>This method is intended for middleware only!</i> 
     * 
     * @param artefact The object to be marked as out of scope navigable together with the complete path to the scope boundary
     */
    public static void markAsNavigable(final MDFObject artefact) {
        ((GMDObject) artefact).setOutOfScopeNavigable(true);
        ((GMDObject) artefact).setInScope(false);
        
        // Flagging authority-relevant children before walking up means every ancestor reached by
        // the recursion gets its own such children flagged too.
        markAuthorityRelevantChildrenAsNavigable(artefact);
        
        MDFObject parent = artefact.refImmediateComposite();
        
        // The recursion stops at the root or at the first ancestor already navigable, whose chain
        // above is taken as already marked. The cast assumes every composite in the chain is a
        // GMDObject.
        if (parent != null && !((GMDObject) parent).isOutOfScopeNavigable()) {
            markAsNavigable(parent);
        }
    }
    
    /**
     * Marks all authorization-relevant children of the parameter as navigable.
     * @param artefact The object whose authorization-relevant children should be processed.
     */
    static void markAuthorityRelevantChildrenAsNavigable(final MDFObject artefact) {
        // Without an authority provider there are no authorization-relevant children to flag.
        final IAuthorityProvider<?, ?, ?> authorityProvider = artefact.mdfGetOutermostPackage().getAuthorityProvider();
        
        if (authorityProvider == null) {
            return;
        }

        final Collection<? extends MDFObject> authorizationAssignments = authorityProvider.getAuthorityRelevantChildren(artefact);
            
        // Each such child is forced out of scope even if it was in scope before.
        for (MDFObject authorizationAssignment : authorizationAssignments) {
            
            ((GMDObject) authorizationAssignment).setOutOfScopeNavigable(true);
            ((GMDObject) authorizationAssignment).setInScope(false);
        }
    }
    
    /**
     * Marks the tree as in scope and continues the traversal via the correct scope handler. 
     * 
     * @param mdfScopeHandler     The scope handler which should execute the tree traversal
     * @param scopeRootObject     The scope root
     */
    public static void markTreeAsInScope(final IMDFScopeHandler mdfScopeHandler, final MDFObject scopeRootObject) {
        
        TreeInScopeMarker.markTreeAsInScope(mdfScopeHandler, scopeRootObject, null);
    }
    
    /**
     * Executes the given visitor. 
     * 
     * @param visitor           The visitor to be executed, no operation if null is given.
     * @param object            The object which is added or removed
     * @param forAddingToScope  True if add, false if remove.
     */
    public static void visitScope(final IScopeChangeVisitor visitor, final Object object, final boolean forAddingToScope) {
        
        // A null visitor turns the call into a no-op.
        if (visitor != null) {
            if (forAddingToScope) {
                visitor.addedToScope(object);
                
            } else {
                visitor.removedFromScope(object);
            }
        }
    }
    
    /**
     * Indicates if the inScope flag is set for this object or not.
     * 
     * @param object The object of which the inScope flag should be retrieved
     * @return Returns the value of the inScope flag
     * @throws MDFRuntimeException if the object does not support flags!
     */
    public static boolean isInScopeFlagSet(final Object object) {
        
        // Unlike the two checks below, an object without flags, including null, throws here
        // instead of yielding false.
        if (object instanceof GMDObject) {
            return ((GMDObject) object).isInScope();
        } else if (object instanceof AbstractMDFObjectProxy) {
            // proxies are always in scope
            return true;
        }
        else {
            throw new MDFRuntimeException("Object has no scope state!");
        }
    }
    
    /**
     * Indicates if the inScope flag or out of scope navigable is set for this object or not.
     * 
     * @param object The object of which the inScope or out of scope navigable flag should be retrieved
     * @return Returns the value of the requested flag, false if the object does not support flags
     */
    public static boolean isInScopeOrOutOfScopeNavigableFlagSet(final Object object) {
        
        // Null and objects without flags yield false rather than throwing.
        if (object instanceof GMDObject) {
            GMDObject gmdObject = (GMDObject) object;
            return gmdObject.isInScope() || gmdObject.isOutOfScopeNavigable();
        }
        
        return false;
    }
    
    /**
     * Indicates if the outOfScopeNavigable flag is set for this object or not.
     * 
     * @param object The object of which the flag should be retrieved
     * @return Returns the value of the flag, false if the object is {@code null} or it does not support flags
     */
    public static boolean isNavigableFlagSet(final Object object) {
        
        if (object instanceof GMDObject) {
            GMDObject gmdObject = (GMDObject) object;
            return gmdObject.isOutOfScopeNavigable();
        }
        
        return false;
    }
    
    /**
     * Checks if the object possibleParent is modeled as a parent or a higher level parent of the object possibleChild
     * @param possibleParent A hypothetical parent (no necessarily direct parent) of the possibleChild object
     * @param possibleChild A hypothetical child object of possibleParent
     * @return True if the possibleParent is a (parent) of the parent hierarchy of possibleChild
     */
    public static boolean isAncestorOf(final MDFObject possibleParent, final MDFObject possibleChild) {
        // The walk starts at the composite of the child, so an object is never its own ancestor.
        // Parents are compared by identity.
        MDFObject current = possibleChild.refImmediateComposite();
        while (current != null) {
        	if (possibleParent == current) {
        				return true;
        			}
			current = current.refImmediateComposite();
        }
        return false;
    }
    
    /**
     * Checks if a given object is out of scope navigable. This means that the object is not part of the scope, but is part of the navigational object of a scope.<br/>
     * This object must be a parent of a scope root. 
     * @param mdfObject An object which should be checked for out of scope navigability
     * @param scopeRoots A set of scope root XMI IDs that contains all scope roots of the active scope
     * @return True if the object is out of scope status, False if the object either not contained in scope or is part of scope itself
     */
    public static boolean isOutOfScopeNavigable(final MDFObject mdfObject, ActiveScopeRoots scopeRoots) {
    	final MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
    	// Disable scope handling (because we do not want to execute any logic during the lookup)
     	try (final MDFAutoCloseable scope = outermostPackage.getMdfScopeHandler().execWithDisabledScope()) {
     		// mdf scope is convention for including the scope root itself and its whole composition sub-tree
     		final Set<MDFObject> scopeRootsArtifacts = scopeRoots.getScopeRoots().stream().map(xmiId -> outermostPackage.getElementByXmiId(xmiId)).filter(a -> a != null).collect(Collectors.toSet());
     		// XMI IDs that no longer resolve to an element were dropped by the filter above. Only
     		// an object strictly above some scope root can be navigable.
     		for (MDFObject scopeRoot : scopeRootsArtifacts) {
     			if (isAncestorOf(mdfObject, scopeRoot)) {
     				// An ancestor of one root may lie inside another root's subtree, in which case
     				// it is in scope and not navigable.
     				return !isInScope(mdfObject, scopeRoots);
     			}
			}
    	}
    	// Also reached when no scope root resolves. The disabled-scope block has already been
    	// closed here and on the early return above.
    	return false;
    }
    
    /**
     * Checks if the mdfObject or any of its parents in the path to the root is a scope root
     * @param mdfObject The object for which the path is analyzed
     * @param scopeRoots A set of scope root XMI IDs that contains all scope roots of the active scope
     * @return True if the object or any parent is a scope root. False if no scope root is found in tree direction to the root
     */
    public static boolean isInScope(final MDFObject mdfObject, ActiveScopeRoots scopeRoots) {
    	MDFObject current = mdfObject;
        while (current != null) {
        	// The object itself counts, so a scope root and everything below it are in scope.
        	if (scopeRoots.contains(current.getXMIID())) {
        			return true;
        			}
			current = current.refImmediateComposite();
        }
    	return false;
    }
    
    /**
     * Performs the update of the as well as out of scope navigable property based on changes of object creation related to scope-flags.
     * 
     * @param mdfScopeHandler The scope handler to get the scope roots
     * @param thisObject The object which is relevant for an update
     * @param otherObject  The second object of the relation. The relation is (thisObject otherObject).
     * @param isComposite True if the relation is a composition.
     * @param thisEndIsComposite True if thisObject is the owner of this relation.
     */
    public static void updateScopeFlagAddedCase(final IMDFScopeHandler mdfScopeHandler, final MDFObject thisObject, final Object otherObject, 
            final boolean isComposite, final boolean thisEndIsComposite) { 
        
        // Without a second end there is no relation to evaluate.
        if (otherObject == null) {
            return;
        }
        
        // Only compositions affect scope flags. When thisEndIsComposite, thisObject is the
        // composite; otherwise otherObject is.
        if (isComposite || thisEndIsComposite) {
            
            Object parent = null;
            Object child = null;
            
            if (thisEndIsComposite) {
                parent = thisObject;
                child = otherObject;
            
            } else {
                parent = otherObject;
                child = thisObject;
            }
            
            handleCreateCompositionRelationUpdateScopeFlag(mdfScopeHandler, parent, child);            
                        
        }
    }
    
    /**
     * Handles the update of scope flags or navigational object-status after adding a new composition relationship.
     * 
     * @param mdfScopeHandler   The scope handler which triggered this method call
     * @param parent            The parent object (composite).
     * @param child             The child object (component).
     */
    public static void handleCreateCompositionRelationUpdateScopeFlag(final IMDFScopeHandler mdfScopeHandler, final Object parent, final Object child) {
        
        // A parent that is not an MDFObject, including null, counts as not in scope, so the flag
        // lookup cannot throw for it.
        boolean parentInScope = false;        
        
        if (parent instanceof MDFObject) {
            parentInScope = isInScopeFlagSet(parent);
        }
        
        // Order matters: an in-scope parent wins. An authority-relevant child below a navigable
        // parent only gains the navigable flag and keeps its in-scope flag. All other children are
        // decided by their own flag and scope-root status.
        if (parentInScope) {
            handleCreateCompositionRelationParentInScope(mdfScopeHandler, child);
            
        } else if (isAuthorityRelevantChildBelowNavigableParent(mdfScopeHandler, parent, child)) {
            ((GMDObject) child).setOutOfScopeNavigable(true);
            
        } else {
            handleCreateCompositionRelationParentOutOfScope(mdfScopeHandler, child);
        }
        
    }
    
    /**
     * Checks if the new compositional child is a authorization assistance object within a tree which is already marked as out-of-scope navigable.<br/>
     * This is usually the case when making an alien object "navigable", which leads to a complete queue the authority parents of that object.<br/>
     * Authority parents often have alternative flat compositional children which are relevant for the authorization process (but are not contained in the tree component of the object).<br/>
     * Because of all these reasons it is nevertheless correct to add such elements out of the scope as "navigable".<br/>
     * Example: Role -> Scope -> Grant<br/>
     * @param mdfScopeHandler The scope handler which checks for the actual current scope
     * @param parent The hypothetical parent
     * @param child The new child
     * @return True if the new element is an authorization-relevant flat compositional child of an already out-of-scope navigable object
     */
    private static boolean isAuthorityRelevantChildBelowNavigableParent(final IMDFScopeHandler mdfScopeHandler, final Object parent, final Object child) {
        final IAuthorityProvider<?, ?, ?> authorityProvider = mdfScopeHandler.getOutermostPackage().getAuthorityProvider();
        
        // All three must hold: a navigable parent, an existing provider, and the child among the
        // parent's authority-relevant children.
        if (isNavigableFlagSet(parent) && authorityProvider != null && 
        	authorityProvider.getAuthorityRelevantChildren((MDFObject) parent).contains(child)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Handles the update of scope flags or navigational object-status after adding a new composition relationship. <br/>
     * Here: Parent (composite) is navigational.
     * 
     * @param mdfScopeHandler   The scope handler which triggered this method call
     * @param child             The child object (component).
     */
    private static void handleCreateCompositionRelationParentOutOfScope(final IMDFScopeHandler mdfScopeHandler, final Object child) {        
        // Throws for a child that is neither a GMDObject nor a proxy.
        boolean childInScope = isInScopeFlagSet(child);
        boolean childIsScopeRoot = isScopeRoot(child);
        
        // An in-scope child that is not a scope root loses the flag for its whole subtree. A scope
        // root not yet flagged brings its subtree into scope. The other two combinations already
        // agree and are left unchanged.
        if (childInScope && !childIsScopeRoot) {
            
            if (child instanceof MDFObject) {
                new TreeNotInScopeMarker().markTree((MDFObject) child);
            } else {
                markAsNotInScope(child);
            }
            
        } else if (childIsScopeRoot && !childInScope) {
            // isScopeRoot is true only for MDFObjects, so this cast holds.
            markTreeAsInScope(mdfScopeHandler, (MDFObject) child);
        }
    }
    
    /**
     * Handles the update of scope flags or navigational object-status after adding a new composition relationship. <br/>
     * Here: Parent (composite) is in-scope.
     * 
     * @param mdfScopeHandler   The scope handler which triggered this method call
     * @param child             The child object (component).
     */
    private static void handleCreateCompositionRelationParentInScope(final IMDFScopeHandler mdfScopeHandler, final Object child) {
        boolean childInScope = isInScopeFlagSet(child);
        
        // A child already in scope is left alone, so its subtree is not walked again.
        if (! childInScope) {
            if (child instanceof MDFObject) {
                markTreeAsInScope(mdfScopeHandler, (MDFObject) child);
            } else {
                markAsInScope(child);
            }
        }
    }
    
    /**
     * Decides if the given child object is a scope root.
     * 
     * @param child The object which may be a scope root.
     * @return Returns true if the given objects of <code>child</code> is a scope root.
     */
    public static boolean isScopeRoot(Object child) {        
        // Check if it is scope root
        if (child instanceof MDFObject) {
            MDFObject mdfObject = (MDFObject) child;
            IMDFScope activeScope = mdfObject.mdfGetOutermostPackage().getMdfScopeHandler().getActiveScope();
            
            // Without an active scope nothing counts as a scope root.
            if ((activeScope != null) && (activeScope.isScopeRoot(mdfObject.getXMIID()))) {
                return true;
            }
        } else {
            return false;
        }
        
        return false;
    }
    
    /**
     * Returns a collection containing only the objects which are in <code>mdf</code>scope.
     * 
     * @param objectsToFilter   The objects to filter
     * @return A collection containing only the objects which are in <code>mdf</code>scope (empty if no objects are given). 
     */
    public static <T extends MDFObject> Collection<T> filterOutBoundary(final Collection<T> objectsToFilter) {
        
        // if the collection is empty, 'result' will also be empty
        final Collection<T> result = new HashSet<T>();
        
        // The result is a HashSet, so duplicates collapse and the input order is lost.
        for (final T object : objectsToFilter) {
            
            if (object.mdfIsInScope()) {
                result.add(object);
            }
        }
        
        return result;
    }
    
    /**
     * Checks if any object of the collection is outside of the scope. If yes, the objects are put into the scope.
     *            
     * @return True if a scope is active and the artifacts were checked. False if no artifacts are given or 
     * if no scope is active.
     */
    public static boolean handleArtifactsOutOfScope(final Collection<MDFObject> artifactsToCheck, final IProgressMonitor monitor) {        
        // Empty input returns false without touching any scope handler.
        if (artifactsToCheck.isEmpty()) {
            return false;
        } else {
            // The handler comes from the first element; all artifacts are expected to share its
            // outermost package.
            IMDFScopeHandler mdfScopeHandler = artifactsToCheck.iterator().next().mdfGetOutermostPackage().getMdfScopeHandler();
            
            if (! mdfScopeHandler.isScopeActive()) {
                return false;
            }
            
            for (final MDFObject artefact : artifactsToCheck) {
                // Each out-of-scope artefact is added on its own, to the temporary scope and with
                // loading. The method returns true even when nothing had to be added.
                if (!artefact.mdfIsInScope()) {
                    mdfScopeHandler.addToActiveScope(Collections.singleton(artefact), true, true, monitor);
                }
            }
        }      
       
        
        return true;
    }
    
    /**
     * Returns the topmost object of the parent chain below the first parent that is navigational or in scope.
     * If no such parent exists, the outermost object of the chain is returned.
     * @param artefact The starting object for the parent lookup
     * @return An object found in the parent-child chain up to the outermost package
     */
    public static MDFObject findParentNotInScope(final MDFObject artefact) {
    	// The start object's own flags are not checked. Example: for chain A (artefact) under B
    	// under C, where C is in scope, B is returned. If A's composite is in scope or navigable,
    	// A itself is returned. With no such ancestor, the topmost object is returned.
    	MDFObject current = artefact;
    	MDFObject last = current;
    	while ((current = current.refImmediateComposite()) != null) {
    		if (((GMDObject) current).isInScope() || ((GMDObject) current).isOutOfScopeNavigable()) {
    			return last;
    		} else {
    			last = current;
    		}
    	}
    	return last;
    }

	/**
	 * Checks if the artifact is contained into one of the currently active scope roots
	 * @param artifact The artifact to check for
	 * @return True the artifact is contained into one of the currently active scope roots
	 */
	public static boolean isContainedIntoScopeRoot(final MDFObject artifact) {
		IMDFScopeHandler scopeHandler = artifact.mdfGetOutermostPackage().getMdfScopeHandler();
		final ActiveScopeRoots activeScopeRootXmiids = scopeHandler.getActiveScopeRootXmiids();
		// The IDs are copied into a HashSet for constant-time lookups along the path.
		final Set<String> scopeXmiIds = new HashSet<>(activeScopeRootXmiids.getScopeRoots());
		return artifact.pathToRoot().anyMatch(a -> scopeXmiIds.contains(a.getXMIID()));
	}
	
	/**
	 * Checks if the artifact is contained into one of the currently active scope roots or into additional scope roots of the handler
	 * @param artifact The artifact to check for
	 * @return True the artifact is contained into one of the currently active scope roots or additional scope roots
	 */
	public static boolean isContainedIntoScopeRootOrAdditionalScopeRoot(final MDFObject artifact) {
		IMDFScopeHandler scopeHandler = artifact.mdfGetOutermostPackage().getMdfScopeHandler();
		final ActiveScopeRoots activeScopeRootXmiids = scopeHandler.getActiveScopeRootXmiids();
		final Set<String> scopeXmiIds = new HashSet<>(activeScopeRootXmiids.getScopeRoots());
		final Collection<String> actualAdditionalScopeRoots = scopeHandler.getAdditionalScopeRoots(); 
		return artifact.pathToRoot().anyMatch(a -> scopeXmiIds.contains(a.getXMIID()) || actualAdditionalScopeRoots.contains(a.getXMIID()));
	}
}
