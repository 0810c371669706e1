/*
 * Undoable record of roots being added to a scope. Undo unloads, through the database's default
 * unload strategy, the objects that fall out of scope for the added root XMI ids, and does so only
 * when dynamic load is active. Redo adds the stored root objects to the scope again, with the
 * package in reload mode and dynamic loading enabled.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.dblayer.IUnloadStrategy;
import aquintos.mdf.scope.MDFScopeRoot;

import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.NullProgressMonitor;

import ru.novosoft.mdf.ext.MDFAutoCloseable;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.undo.AbstractModelChangingMDFUndoableAction;

final class AddArtifactsToScopeUndoAction extends AbstractModelChangingMDFUndoableAction {

	/**
	 * XMI ids of the added roots, which undo uses; redo works from the MDFScopeRoot objects in
	 * _scopeRootObjects instead.
	 */
	private final Set<String> _newScopeRootArtifacts;
	private Set<MDFScopeRoot> _scopeRootObjects;
	private IInternalMDFOutermostPackage _outermost;
	private AbstractMDFScope _scope;

	AddArtifactsToScopeUndoAction(IInternalMDFOutermostPackage outermost, Set<String> newScopeRootArtifacts, Set<MDFScopeRoot> scopeRootObjects, AbstractMDFScope scope) {
		super(outermost);
		_outermost = outermost;
		_newScopeRootArtifacts = newScopeRootArtifacts;
		_scopeRootObjects = scopeRootObjects;
		_scope = scope;
	}

	public void undo() {
		// Without dynamic load, undo returns at once and nothing is unloaded.
		if (!_outermost.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
			return;
		}
		IUnloadStrategy unloadStrategy = _outermost.getDB().getDynamicLoadService().getDefaultUnloadStrategy();
		unloadStrategy.unloadObjectsOutOfScope(_outermost, _newScopeRootArtifacts);
	}

	@Override
	@SneakyThrows
	protected void redoWithFlags() {
		// Both handles are closed in reverse order after addToScope, even if it throws: first the
		// dynamic-load handle, then reload mode.
		try (MDFAutoCloseable svc = _outermost.execAsReload(); MDFAutoCloseable dlc = _outermost.execWithDynamicLoadEnabled()) {
			_scope.addToScope(_scopeRootObjects, true, true, true, new NullProgressMonitor());
		}
	}

	@Override
	protected IInternalMDFOutermostPackage getOutermostPackage() {
		return _outermost;
	}
}
