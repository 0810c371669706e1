package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.scope.IMDFScopeConfiguration;

/**
 * Default implementation of {@link IMDFScopeConfiguration}.
 */
public class MDFScopeConfiguration implements IMDFScopeConfiguration {
	/**
	 * Support is on unless it is explicitly switched off.
	 */
	private boolean _hasScopeDefinitionModeSupport = true;

	/**
	 * Sets the support for the scope definition mode
	 */
	public void setScopeDefinitionMode(boolean hasScopeDefinitionModeSupport) {
		_hasScopeDefinitionModeSupport = hasScopeDefinitionModeSupport;
	}

	/** Returns true if the scope definition mode is supported */
	@Override
	public boolean hasScopeDefinitionModeSupport() {
		return _hasScopeDefinitionModeSupport;
	}
}
