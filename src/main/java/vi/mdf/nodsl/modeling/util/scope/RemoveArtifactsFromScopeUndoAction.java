/*
 * Reverses a removal of scope roots from a scope. Undo adds the same roots back through the scope,
 * and redo unloads their objects again, but only when the database has dynamic load switched on.
 * The constructor sets all three fields, and no method in the class changes them.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.dblayer.IUnloadStrategy;
import aquintos.mdf.scope.MDFScopeRoot;

import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;

import ru.novosoft.mdf.ext.MDFAutoCloseable;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.undo.AbstractModelChangingMDFUndoableAction;

/**
 * An {@link IUndoableAction IUndoableAction} that removes a collection of {@link
 * MDFScopeRoot} objects from the scope of a scope
 */
final class RemoveArtifactsFromScopeUndoAction extends AbstractModelChangingMDFUndoableAction {
    private Set<MDFScopeRoot> _scopeRootObjects;
    private IInternalMDFOutermostPackage _outermost;
    private AbstractMDFScope _scope;

    /**
     * Creates this undo action with all necessary parameters
     */
    RemoveArtifactsFromScopeUndoAction(IInternalMDFOutermostPackage outermost, Set<MDFScopeRoot> scopeRootObjects, AbstractMDFScope scope) {
        super(outermost);
        _outermost = outermost;
        _scopeRootObjects = scopeRootObjects;
        _scope = scope;
    }

    /**
     * Undo this action
     */
    @Override
    public void undo() {
        // Reload mode is opened first and dynamic load second, so both close in reverse order once
        // addToScope returns or throws.
        try (final MDFAutoCloseable reloadScope = _outermost.execAsReload()) {
            try (final MDFAutoCloseable dynamicLoadScope = _outermost.execWithDynamicLoadEnabled()) {

                // The NullProgressMonitor means no progress is reported while the roots are added
                // back.
                _scope.addToScope(_scopeRootObjects, true, true, true, new NullProgressMonitor());

            }
        }
    }

    @Override
    protected void redoWithFlags() {
        // With dynamic load off, redo does nothing, so the removed roots stay loaded and only the
        // scope change itself remains.
        if  (!_outermost.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
            return;
        }

        // unload the removed scope roots that are now out of scope
        IUnloadStrategy unloadStrategy = _outermost.getDB().getDynamicLoadService().getDefaultUnloadStrategy();
        // The unload strategy takes xmi ids, not objects, so each root is reduced to its id; roots
        // that share an id end up as one entry.
        Set<String> collect = _scopeRootObjects.stream()
                .map(MDFScopeRoot::getXmiid)
                .collect(Collectors.toSet());
        unloadStrategy.unloadObjectsOutOfScope(_outermost, collect);
    }

    @Override
    protected IInternalMDFOutermostPackage getOutermostPackage() {
        // This is the same package that was passed to the superclass constructor.
        return _outermost;
    }
}
