/*
 * Base for undoable scope changes; it keeps the client scope handler and the scope being changed
 * so subclasses can send scope change events through that handler.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.scope.IMDFClientScopeHandler;
import aquintos.mdf.scope.MDFScopeChangeEvent;

import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

abstract public class AbstractMDFScopeChangeUndoAction implements MDFUndoableAction {

		protected IMDFClientScopeHandler _scopeHandler;
		protected AbstractMDFScope _scope;
		
		public AbstractMDFScopeChangeUndoAction(IMDFClientScopeHandler scopeHandler,
				AbstractMDFScope scope) {
			_scopeHandler = scopeHandler;
			_scope = scope;
		}
		
		/**
		 * Builds an event from the scope's UUID, the given type and the handler's outermost
		 * package, then lets the handler fire it. The check is an identity comparison, so a change
		 * to any scope other than the active one produces no event.
		 */
		protected void fireScopeChanged(MDFScopeChangeEvent.MDFScopeChangeEventType eventType) {
			// make sure we fire scope events only when active scope affected
			if (_scopeHandler.getActiveScope() == _scope) {
				MDFScopeChangeEvent scopeChangeEvent = new MDFScopeChangeEvent(_scope.getScopeUUID(), eventType, _scopeHandler.getOutermostPackage());
				_scopeHandler.fireScopeChangeEvent(scopeChangeEvent);
			}
		}
	}
