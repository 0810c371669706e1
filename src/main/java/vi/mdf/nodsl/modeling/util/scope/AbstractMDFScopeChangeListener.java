/*
 * Keeps a scope change listener registered with the scope handler of at most one outermost package
 * at a time. Hooking a different package first unregisters it from the previous handler, and
 * unHook detaches it and forgets the package.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.scope.IMDFScopeChangeListener;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

public abstract class AbstractMDFScopeChangeListener implements IMDFScopeChangeListener {

	private MDFOutermostPackage _outermostPackage;
	
	public void hook(MDFOutermostPackage outermostPackage) {
		// Re-hooking the same package returns early, so the listener is never added to one handler
		// twice.
		if (outermostPackage.equals(_outermostPackage)) {
			return;
		}
		if (_outermostPackage != null) {
			_outermostPackage.getMdfScopeHandler().removeScopeChangeListener(this);
		}
		_outermostPackage = outermostPackage;
		_outermostPackage.getMdfScopeHandler().addScopeChangeListener(this);
	}
	
	public void unHook() {
		if (_outermostPackage != null) {
			_outermostPackage.getMdfScopeHandler().removeScopeChangeListener(this);
			_outermostPackage = null;
		}
	}
}
