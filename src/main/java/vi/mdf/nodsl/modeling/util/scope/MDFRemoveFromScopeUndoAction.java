/*
 * Undo action for removing scope roots. Each recorded root is paired with the flag that undo
 * passes back to addToScope as forceAddToTemporaryScope. Undo and redo each notify listeners
 * through fireScopeChanged.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.scope.IMDFClientScopeHandler;
import aquintos.mdf.scope.MDFScopeChangeEvent;
import aquintos.mdf.scope.MDFScopeRoot;
import aquintos.utilities.Pair;

import java.util.Collection;

public class MDFRemoveFromScopeUndoAction extends AbstractMDFScopeChangeUndoAction {

    private Collection<Pair<MDFScopeRoot, Boolean>> _scopeRootsWithForceToTemporaryScopeFlagRemoved;

	public MDFRemoveFromScopeUndoAction(IMDFClientScopeHandler scopeHandler, AbstractMDFScope scope,
            Collection<Pair<MDFScopeRoot, Boolean>> scopeRootsWithForceToTemporaryScopeFlagRemoved) {
        super(scopeHandler, scope);
        _scopeRootsWithForceToTemporaryScopeFlagRemoved = scopeRootsWithForceToTemporaryScopeFlagRemoved;
	}

	/**
	 * Re-adds every root with its recorded force flag, then fires a single ARTIFACTS_ADDED event.
	 */
	public void undo() {
        _scopeRootsWithForceToTemporaryScopeFlagRemoved.forEach(
            pair -> _scope.addToScope(pair.getValue1(), pair.getValue2()));
		fireScopeChanged(MDFScopeChangeEvent.MDFScopeChangeEventType.ARTIFACTS_ADDED);
	}

	/**
	 * Removes each root again by XMI id, then fires one ARTIFACTS_REMOVED event.
	 */
	public void redo() {
        for (Pair<MDFScopeRoot, Boolean> pair : _scopeRootsWithForceToTemporaryScopeFlagRemoved) {
            MDFScopeRoot mdfScopeRoot = pair.getValue1();
			_scope.removeScopeEntry(mdfScopeRoot.getXmiid());
		}
		fireScopeChanged(MDFScopeChangeEvent.MDFScopeChangeEventType.ARTIFACTS_REMOVED);
	}

}
