/*
 * Tracks whether scope definition mode is active for one outermost package and switches the
 * authority provider's whitelist check with it. Activation registers the scope filter, which
 * happens only under dynamic load. It enters ACTIVE when the scope handler reports compliance and
 * bypass is off, or when a scopeless test runs. Deactivation reverses this and refreshes authority
 * management. execWithScopeFilterDisabled suspends an active mode temporarily without changing the
 * state. If the bypassWhitelistCheck system property is set at construction, activation and
 * deactivation do nothing. Instances come from build, which subscribes the machine to
 * authorization change events; dispose unsubscribes it.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.log.Log;
import aquintos.mdf.scope.IMDFScopeDefinitionStateMachine;
import aquintos.mdf.scope.IMDFScopeHandler;
import aquintos.utilities.ISafeAutoCloseable;
import aquintos.utilities.database.DynamicLoadInfo;
import aquintos.utilities.service.MandatoryOSGiServiceUse;
import aquintos.utilities.service.OSGiServiceUse;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import java.util.concurrent.atomic.AtomicReference;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.auth.api.events.AuthorizationChangeEventEnum;
import vi.auth.api.events.IAuthorizationChangeEvent;
import vi.auth.api.events.IAuthorizationsChangeEventHandler;
import vi.auth.api.events.IAuthorizationsChangeListener;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class MDFScopeDefinitionModeStateMachine implements IMDFScopeDefinitionStateMachine, IAuthorizationsChangeListener {

	/**
	 * Starts INACTIVE; only the two internal activate/deactivate methods change it.
	 */
	private AtomicReference<ScopeAuthorityEnum> _state = new AtomicReference<>(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_INACTIVE);

	private IInternalMDFOutermostPackage _outermostPackage = null;

	private boolean _isDynamicLoadActivated;

	/**
	 * Read once at construction, whereas internalActivateScopeDefinitionMode reads the property
	 * again on each call.
	 */
	private boolean _bypassStateMachine = Boolean.getBoolean("bypassWhitelistCheck");

	private IScopeFilter _scopeFilter;

	private MDFScopeDefinitionModeStateMachine(MDFOutermostPackage outermostPackage, boolean isDynamicLoadActivated) {
		_outermostPackage = (IInternalMDFOutermostPackage) outermostPackage;
		_isDynamicLoadActivated = isDynamicLoadActivated;
		// Only providers that emit change events get this listener; dispose removes it under the
		// same type check.
		IAuthorityProvider<?, ?, ?> authorityProvider = _outermostPackage.getAuthorityProvider();
		if (authorityProvider instanceof IAuthorizationsChangeEventHandler) {
			((IAuthorizationsChangeEventHandler) authorityProvider).addAuthorizationsChangeListener(this);
		}
	}

	@Override
	public void activateScopeDefinitionMode() {
		if (_bypassStateMachine) {
			return;
		}

		// Runs before the state check, so the filter is registered even when the mode is already
		// active or the compliance check later fails.
		registerScopeFilter();

		ScopeAuthorityEnum scopeAuthorityEnum = _state.get();

		if (scopeAuthorityEnum.equals(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_ACTIVE)) {
			return;
		}

		if (scopeAuthorityEnum.equals(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_INACTIVE)) {
			internalActivateScopeDefinitionMode();
		}
	}

	private void internalActivateScopeDefinitionMode() {
		IMDFScopeHandler mdfScopeHandler = _outermostPackage.getMdfScopeHandler();

		boolean isScopeDefinitionModeCompliant = mdfScopeHandler.isScopeDefinitionModeWithoutActiveScopeCheck();

		boolean isScopelessDefinitionModeTest = DynamicLoadInfo.isScopelessDefinitionModeTest();

		boolean isBypassingWhitlistCheck = Boolean.getBoolean("bypassWhitelistCheck");

		Log.logInfoText("Activating scope definition mode: " + //
				"scopedefinitioncompliant " + isScopeDefinitionModeCompliant + "; " + //
				"is scopeless test" + isScopelessDefinitionModeTest + "; " + //
				"is bypassing " + isBypassingWhitlistCheck);

		// Example: with a compliant handler and the property false, the mode turns active. A
		// scopeless test activates even without compliance. Otherwise the state stays INACTIVE and
		// the whitelist check is untouched.
		if ((isScopeDefinitionModeCompliant && !isBypassingWhitlistCheck) || isScopelessDefinitionModeTest) {
			Log.printInfoText("Scope definition mode is active");
			_outermostPackage.getAuthorityProvider().setEnableWhitelistCheckMode(true);
			_state.set(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_ACTIVE);
		}
	}

	@Override
	public void deactivateScopeDefinitionMode() {
		if (_bypassStateMachine) {
			return;
		}

		// Deregistration also happens before the state check, whatever the current state.
		deregisterScopeFilter();

		ScopeAuthorityEnum scopeAuthorityEnum = _state.get();

		if (scopeAuthorityEnum.equals(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_INACTIVE)) {
			return;
		}

		if (scopeAuthorityEnum.equals(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_ACTIVE)) {
			internalDeactivateScopeDefinitionMode();

			// Authority management is refreshed only after an actual ACTIVE to INACTIVE
			// transition.
			invalidateRightsManagement();
		}

	}

	@Override
	public ISafeAutoCloseable execWithScopeFilterDisabled() {
		return new ISafeAutoCloseable() {
			// The field initializer runs when the handle is created, so suspension happens then,
			// and its result tells close whether to restore.
			private final boolean _scopeDefinitionModeWasActive = internalDeactivateFilterIfNecessary();

			private boolean internalDeactivateFilterIfNecessary() {
				if (!_bypassStateMachine && ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_ACTIVE.equals(_state.get())) {
					deregisterScopeFilter();
					_outermostPackage.getAuthorityProvider().setEnableWhitelistCheckMode(false);
					invalidateRightsManagement();
					return true;
				}
				return false;
			}

			@Override
			public void close() {
				// Restores the filter and whitelist check but leaves _state alone, since it stayed
				// ACTIVE throughout.
				if (_scopeDefinitionModeWasActive) {
					registerScopeFilter();
					_outermostPackage.getAuthorityProvider().setEnableWhitelistCheckMode(true);
					invalidateRightsManagement();
				}
			}
		};
	}

	private void registerScopeFilter() {
		if (_isDynamicLoadActivated) {
			IScopeFilter scopeFilter = getScopeFilter();
			_outermostPackage.getAccessFilterProvider().registerFilter(scopeFilter);
		}
	}

	private void deregisterScopeFilter() {
		if (_isDynamicLoadActivated) {
			IScopeFilter scopeFilter = getScopeFilter();
			_outermostPackage.getAccessFilterProvider().deregisterFilter(scopeFilter);
		}
	}

	private IScopeFilter getScopeFilter() {
		// Fetches the mandatory OSGi service on every call and releases the service use right
		// away; the last result is kept in _scopeFilter.
		try (OSGiServiceUse<IScopeFilter> filterServiceUse = new MandatoryOSGiServiceUse<>(this.getClass(), IScopeFilter.class)) {
			_scopeFilter = filterServiceUse.getService();
		}
		return _scopeFilter;
	}

	private void internalDeactivateScopeDefinitionMode() {
		Log.printInfoText("Scope definition mode is inactive");
		_outermostPackage.getAuthorityProvider().setEnableWhitelistCheckMode(false);
		_state.set(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_INACTIVE);
	}

	public void receiveAuthorizationsChangedEvent(IAuthorizationChangeEvent event) {
		// Only WHITELISTCHECK events trigger a refresh; other event types are ignored.
		if (AuthorizationChangeEventEnum.WHITELISTCHECK == event.getType()) {
			invalidateRightsManagement();
		}
	}

	private synchronized void invalidateRightsManagement() {
		_outermostPackage.refreshAuthorityManagement();
	}

	@Override
	public void dispose() {
		if (_outermostPackage != null && _outermostPackage.getAuthorityProvider() != null) {
			IAuthorityProvider<?, ?, ?> authorityProvider = _outermostPackage.getAuthorityProvider();
			if (authorityProvider instanceof IAuthorizationsChangeEventHandler) {
				((IAuthorizationsChangeEventHandler) authorityProvider).removeAuthorizationsChangeListener(this);
			}
		}

	}

	public static MDFScopeDefinitionModeStateMachine build(MDFOutermostPackage outermostPackage) {
		// The dynamic-load flag comes from the package's database support knowledge and decides
		// whether scope filters are registered at all.
		return build(outermostPackage, outermostPackage.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated());
	}

	public static MDFScopeDefinitionModeStateMachine build(MDFOutermostPackage outermostPackage, boolean isDynamicLoadActivated) {
		return new MDFScopeDefinitionModeStateMachine(outermostPackage, isDynamicLoadActivated);
	}

}
