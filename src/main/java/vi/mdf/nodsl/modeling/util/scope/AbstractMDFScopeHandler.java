/*
 * Creates scopes for one outermost package and answers queries about them by resolving scope UUIDs
 * to XMI ids and XMI ids to model elements. It relies on getScopes, getActiveScope,
 * getActiveScopeUUID and isScopeActive, which are implemented outside this class. Per-thread flags
 * in ThreadLocals control scope filtering, whether new artifacts join the active scope and whether
 * relation checks ignore out-of-scope artifacts. Each run and exec method saves a flag's previous
 * value and restores it afterwards, so these blocks can nest. Scope change listeners are held in a
 * set that cleanup empties.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.scope.ActiveScopeRoots;
import aquintos.mdf.scope.IMDFScope;
import aquintos.mdf.scope.IMDFScopeChangeListener;
import aquintos.mdf.scope.IMDFScopeHandler;
import aquintos.mdf.scope.IScopeDefinition;
import aquintos.mdf.scope.MDFScopeRoot;
import aquintos.utilities.ISafeAutoCloseable;
import aquintos.utilities.NoOpSafeAutoClosable;
import aquintos.utilities.concurrent.ICallable;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

abstract public class AbstractMDFScopeHandler implements IMDFScopeHandler, Cloneable {

	/**
	 * Per-thread scope filtering switch, true on each new thread. The run and exec methods restore
	 * the saved value rather than resetting it to true, so an enabling block nested inside a
	 * disabled one leaves filtering disabled when it ends.
	 */
	protected ThreadLocal<Boolean> _isScopeActiveThreadLocal = ThreadLocal.withInitial(() -> true);
	/**
	 * Per-thread flag, false by default; only the handle returned by
	 * execWithIgnoreRelationCheckForOutOfScopeArtifactsEnabled turns it on.
	 */
	protected ThreadLocal<Boolean> _ignoreRelationCheckForOutOfScopeArtifactsEnabled = ThreadLocal.withInitial(() -> false);
	/**
	 * Per-thread flag, true by default; isAddingNewArtifactsToScope reports it only while a scope
	 * is active.
	 */
	protected ThreadLocal<Boolean> _isAddingNewArtifactsToScope = ThreadLocal.withInitial(() -> true);
	protected IInternalMDFOutermostPackage _outermostPackage;

	/**
	 * Holds all currently registered listeners. 
	 */
	private HashSet<IMDFScopeChangeListener> _scopeChangeListeners = new HashSet<IMDFScopeChangeListener>();

	public AbstractMDFScopeHandler(IInternalMDFOutermostPackage outermostPackage) {
		_outermostPackage = outermostPackage;
	}

	/**
	 * Creates the scope only when its UUID is not registered yet, with no initial roots; a second
	 * call with the same UUID does nothing.
	 */
	public void createScope(String scopeUUID, String name) {
		IMDFScope mdfScope = getScopes().get(scopeUUID);
		if (mdfScope == null) {
			createScope(scopeUUID, name, null);
		}
	}
	
	/**
	 * Unlike the two-argument form, this does not check for an existing UUID, so addScope decides
	 * what a duplicate does. The new MDFScope receives the package's initial scope XMI ids and the
	 * load service chosen by getScopeLoadService.
	 */
	public void createScope(String scopeUUID, String name, Set<MDFScopeRoot> scopeArtifacts) {

		IInternalMDFOutermostPackage outermostPackage = getOutermostPackage();

		Set<String> defaultXMIIDs = InitialScopeContentHelper.getInitialScopeXMIIDs(outermostPackage);

		IScopeLoadService scopeLoadService = getScopeLoadService(outermostPackage);
		
		// create scope and register it with this handler
		MDFScope scope = new MDFScope(outermostPackage, scopeLoadService, scopeUUID, scopeArtifacts, defaultXMIIDs, name);

		addScope(scopeUUID, scope);
	}
	
	/**
	 * Creates a new predefined scope from the given scope definition and registers it with this scope handler
	 * under the given UUID.
	 */
	public void createPredefinedScope(String scopeUUID, IScopeDefinition scopeDefinition) {
		createPredefinedScope(scopeUUID, scopeDefinition, getScopeLoadService(getOutermostPackage()));
	}

	public void createPredefinedScope(String scopeUUID, IScopeDefinition scopeDefinition, IScopeLoadService scopeLoadService) {
		IInternalMDFOutermostPackage outermostPackage = getOutermostPackage();

		IMDFScope scope = new MDFPredefinedScope(outermostPackage, scopeLoadService, scopeUUID, scopeDefinition);
		addScope(scopeUUID, scope);
	}
	
	protected abstract void addScope(String scopeUUID, IMDFScope scope);
	
	/**
	 * Returns a new ScopeLoadService over the database's dynamic load service when dynamic load is
	 * activated, otherwise the shared IScopeLoadService.DEFAULT.
	 */
	private IScopeLoadService getScopeLoadService(IInternalMDFOutermostPackage outermostPackage) {
		IScopeLoadService scopeLoadService;
		if (outermostPackage.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
			scopeLoadService = new ScopeLoadService(outermostPackage, outermostPackage.getDB().getDynamicLoadService()); 
		} else {
			scopeLoadService = IScopeLoadService.DEFAULT;
		}
		return scopeLoadService;
	}
	
	/**
	 * Sets filtering off for this thread only, and the finally block restores the previous value
	 * even if the runnable throws.
	 */
	public void runScopeDisabled(Runnable runnable) {
		// If no scope is active anyhow there is no need to do anything.
		if (!isScopeActive()) {
			runnable.run();
			return;
		}
		Boolean orgState = _isScopeActiveThreadLocal.get();
		_isScopeActiveThreadLocal.set(false);
		try {
			runnable.run();
		} finally {
			_isScopeActiveThreadLocal.set(orgState);
		}
	}

	@Override
	public MDFAutoCloseable execWithDisabledScope() {
		// The flag changes in the instance initializer, that is, when this method builds the
		// handle, not when a try block is entered. close restores the value seen at creation, so
		// the handle belongs in try-with-resources; until it is closed, filtering stays off on
		// this thread.
		MDFAutoCloseable result = new MDFAutoCloseable() {
			Boolean _orgState;
			{
				// set scope check
				_orgState = _isScopeActiveThreadLocal.get();
				_isScopeActiveThreadLocal.set(false);
			}
			
			@Override
			public void close() {
				_isScopeActiveThreadLocal.set(_orgState);
			}
		};
		return result;
	}

	@Override
	public MDFAutoCloseable execWithEnabledScope() {
		// Same pattern as execWithDisabledScope, but it forces filtering on, for example to
		// re-enable it inside a runScopeDisabled block.
		MDFAutoCloseable result = new MDFAutoCloseable() {
			Boolean _orgState;
			{
				// set scope check
				_orgState = _isScopeActiveThreadLocal.get();
				_isScopeActiveThreadLocal.set(true);
			}

			@Override
			public void close() {
				_isScopeActiveThreadLocal.set(_orgState);
			}
		};
		return result;
	}
	
	/**
	 * Unlike runScopeDisabled, this sets the flag even when no scope is active, and restores the
	 * old value in finally.
	 */
	public void runWithDisabledAddNewArtifactsToScope(Runnable runnable) {
		boolean oldState = _isAddingNewArtifactsToScope.get();
		_isAddingNewArtifactsToScope.set(false);
		try {
			runnable.run();
		} finally {
			_isAddingNewArtifactsToScope.set(oldState);
		}
	}
	
	/**
	 * Handle form of runWithDisabledAddNewArtifactsToScope; the flag is cleared when the handle is
	 * created and restored on close.
	 */
	public MDFAutoCloseable execWithDisabledAddNewArtifactsToScope() {
		return new MDFAutoCloseable() {
			
			Boolean _orgState;
			{
				// disable adding new artifacts to scope
				_orgState = _isAddingNewArtifactsToScope.get();
				_isAddingNewArtifactsToScope.set(false);
			}
			
			@Override
			public void close() {
				_isAddingNewArtifactsToScope.set(_orgState);
			}
		};
		
	}
	
	/**
	 * Sets the flag true when the handle is created; close puts back the earlier value.
	 */
	public MDFAutoCloseable execWithIgnoreRelationCheckForOutOfScopeArtifactsEnabled() {
		return new MDFAutoCloseable() {
			
			Boolean _orgState;
			{
				// enable ignoring the relation check for out of scope artifacts
				_orgState = _ignoreRelationCheckForOutOfScopeArtifactsEnabled.get();
				_ignoreRelationCheckForOutOfScopeArtifactsEnabled.set(true);
			}
			
			@Override
			public void close() {
				_ignoreRelationCheckForOutOfScopeArtifactsEnabled.set(_orgState);
			}
		};
	}
	
	/**
	 * Callable form of runScopeDisabled: it returns the callable's result, lets its checked
	 * exception propagate and restores the flag in finally.
	 */
	@Override
	public <T_Result, T_CallException extends Exception> T_Result runScopeDisabled(ICallable<T_Result, T_CallException> callable) throws T_CallException {
		// If no scope is active anyhow there is no need to do anything.
		if (!isScopeActive())
			return callable.call();
		Boolean orgState = _isScopeActiveThreadLocal.get();
		_isScopeActiveThreadLocal.set(false);
		try {
			return callable.call();
		} finally {
			_isScopeActiveThreadLocal.set(orgState);
		}
	}
	
	public Collection<MDFObject> getElementsInActiveScope() {
		return getElementsInScope(getActiveScopeUUID());
	}
	
	public Collection<MDFObject> getElementsInActiveTemporaryScope() {
		return getElementsTemporarilyAddedToScope(getActiveScopeUUID());
	}
	
	/**
	 * An unknown UUID yields an empty immutable set; otherwise the temporary roots' XMI ids are
	 * resolved to elements by the outermost package.
	 */
	public Collection<MDFObject> getElementsTemporarilyAddedToScope(String scopeUUID) {
		IMDFScope mdfScope = getScopes().get(scopeUUID);
		if (mdfScope != null) {
			Set<String> setOfArtifacts = mdfScope.getTemporaryScopeElementXmiids();
			return getOutermostPackage().getElementsByXMIID(setOfArtifacts);
		}
		return Collections.emptySet();
	}
	
	/**
	 * The lookup runs with filtering disabled, so elements are found even when this thread filters
	 * by scope. They are copied into a fresh HashSet before the handle restores the flag.
	 */
	@SneakyThrows
	public Collection<MDFObject> getElementsInScope(String scopeUUID) {
		IMDFScope mdfScope = getScopes().get(scopeUUID);
		if (mdfScope != null) {
			Set<MDFObject> artifactsInScope = new HashSet<>();
			try (MDFAutoCloseable scopeDisabled = execWithDisabledScope()) {
				artifactsInScope.addAll(getOutermostPackage().getElementsByXMIID(mdfScope.getScopeElementXmiids()));
			}
			return artifactsInScope;
		}
		return Collections.emptySet();
	}
	
	/**
	 * Returns the scope's own XMI id collection as is, with no copy made here; an unknown UUID
	 * gives an empty immutable set.
	 */
	public Collection<String> getElementXmiIdsInScope(String scopeUUID) {
		IMDFScope mdfScope = getScopes().get(scopeUUID);
		if (mdfScope != null) {
			return mdfScope.getScopeElementXmiids();
		}
		return Collections.emptySet();
	}
	
	/**
	 * True only for a registered scope whose set of temporary roots is not empty.
	 */
	public boolean hasArtifactsInTemporaryScope(String scopeUUID) {
		IMDFScope mdfScope = getScopes().get(scopeUUID);
		if (mdfScope != null) {
			if (!mdfScope.getTemporaryScopeElements().isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	// --------------------------------------------------------------------------------------------------
	// Implementation of IMDFScopeHandler
	// --------------------------------------------------------------------------------------------------

	@Override
	public IInternalMDFOutermostPackage getOutermostPackage() {
		return _outermostPackage;
	}

	public boolean hasScope(String scopeUUID) {
		return getScopes().containsKey(scopeUUID);
	}
	
	@Override
	public void addScopeChangeListener(IMDFScopeChangeListener listener) {
		_scopeChangeListeners.add(listener);
	}

	@Override
	public void removeScopeChangeListener(IMDFScopeChangeListener listener) {
		_scopeChangeListeners.remove(listener);
	}

	/**
	 * Returns the set of currently registered scope change listeners.
	 */
	protected Set<IMDFScopeChangeListener> getScopeChangeListeners() {
		return _scopeChangeListeners;
	}
	
	/**
	 * Both convenience overloads pass a NullProgressMonitor, so no progress is reported.
	 */
	public IStatus activateScope(String scopeUUID) {
		return activateScope(scopeUUID, new NullProgressMonitor());
	}
	
	public IStatus deactivateActiveScope() {
		return deactivateActiveScope(new NullProgressMonitor());
	}
	
	/**
	 * False whenever no scope is active, whatever the per-thread flag says; otherwise it returns
	 * the flag, which defaults to true.
	 */
	public boolean isAddingNewArtifactsToScope() {
		String activeScopeUUID = getActiveScopeUUID();
		if (activeScopeUUID != null) {
			return _isAddingNewArtifactsToScope.get();	
		}
		return false;
	}
	
	/**
	 * Saves each requested flag's current value in a map, clears the flag, runs the callable and
	 * restores every saved value in finally. States other than the two handled cases are ignored
	 * by both loops. For example, with {DISABLED} on a thread with default flags, the map stores
	 * DISABLED → true, the scope flag is false during the call and is true again afterwards.
	 */
	@Override
	public <T_Result, T_CallException extends Exception> T_Result runWithScopeStates(EnumSet<MDFScopeState> scopeStates,
			ICallable<T_Result, T_CallException> callable) throws T_CallException {
		Map<MDFScopeState, Boolean> oldStateValues = new HashMap<>();
		for (MDFScopeState scopeState : scopeStates) {
			switch (scopeState) {
			case DISABLED: {
				oldStateValues.put(scopeState, _isScopeActiveThreadLocal.get());
				_isScopeActiveThreadLocal.set(false);
				break;
			}
			case DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE: {
				oldStateValues.put(scopeState, _isAddingNewArtifactsToScope.get());
				_isAddingNewArtifactsToScope.set(false);
				break;
			}
			}
		}
		try {
			T_Result result = callable.call();
			return result;
		} finally {
			for (MDFScopeState scopeState : scopeStates) {
				switch(scopeState) {
				case DISABLED: {
					_isScopeActiveThreadLocal.set(oldStateValues.get(scopeState));
					break;
				}
				case DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE: {
					_isAddingNewArtifactsToScope.set(oldStateValues.get(scopeState));
					break;
				}
				}
			}
		}
	}
	
	/**
	 * A new set holding the active scope's permanent and temporary roots together; it is empty
	 * when no scope is active.
	 */
	public Set<MDFScopeRoot> getActiveScopeRootObjects() {
		IMDFScope mdfScope = getActiveScope();
		Set<MDFScopeRoot> result = new HashSet<>();
		
		if (mdfScope != null) {
			result.addAll(mdfScope.getScopeElements());
			result.addAll(mdfScope.getTemporaryScopeElements());
		}
		return result;
	}

	/**
	 * Temporary roots are included, because the ids come from getActiveScopeRootObjects.
	 */
	@Override
	public ActiveScopeRoots getActiveScopeRootXmiids() {
		return ActiveScopeRoots.build(MDFScopeRoot.getXmiids(getActiveScopeRootObjects()));
	}
	
	/**
	 * With includeTemporaries false, only permanent roots are returned; otherwise the temporary
	 * XMI ids are added to the set built from the permanent roots.
	 */
	public Set<String> getActiveScopeRootXmiids(boolean includeTemporaries) {
		Set<String> result = new HashSet<>();
		IMDFScope mdfScope = getActiveScope();
		if (mdfScope != null) {
			result = MDFScopeRoot.getXmiids(mdfScope.getScopeElements());
			if (includeTemporaries) {
				result.addAll(mdfScope.getTemporaryScopeElementXmiids());
			}
		}
		return result;
	}

	/**
	 * Checks the element XMI ids of each registered scope and stops at the first scope that
	 * contains the id.
	 */
	public boolean isArtifactRootOfAnyScope(String xmiid) {
		for (IMDFScope mdfScope : getScopes().values()) {
			if (mdfScope.getScopeElementXmiids().contains(xmiid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares against each scope's definition XMI ids, not the element ids that
	 * isArtifactRootOfAnyScope uses. An empty input returns false without visiting any scope.
	 */
	public boolean containsRootsOfAnyScope(Collection<String> xmiids) {
		if (xmiids.isEmpty())
			return false;
		
		for (IMDFScope mdfScope : getScopes().values()) {
			Set<String> mdfScopeXmiids = mdfScope.getScopeDefinitionXmiids();
			for (String curXmiid : xmiids) {
				if (mdfScopeXmiids.contains(curXmiid))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches both permanent and temporary roots; it is false when no scope is active, because the
	 * root set is then empty.
	 */
	public boolean isArtifactRootOfActiveScope(String xmiid) {
		Set<MDFScopeRoot> rootObjects = getActiveScopeRootObjects();
		return rootObjects.stream().anyMatch(rootObject -> rootObject.getXmiid().equals(xmiid));
	}

	/**
	 * Only temporary roots are searched, so an id that is a permanent root of the active scope
	 * gives false.
	 */
	public boolean isArtifactTemporaryRootOfActiveScope(String xmiid) {
		IMDFScope activeScope = getActiveScope();
		if (activeScope == null) {
			return false;
		}
		return activeScope.getTemporaryScopeElements().stream().anyMatch(rootObject -> rootObject.getXmiid().equals(xmiid));
	}
	
	/**
	 * Drops every registered listener, so later scope events reach none of them.
	 */
	public void cleanup() {
		_scopeChangeListeners.clear();
		// may be overridden
	}

	/**
	 * In this base class, the two definition-mode methods report success without changing any
	 * state, and the filter handle below does nothing on close.
	 */
	public boolean activateScopeDefinitionMode() {
		return true;
	}

	public boolean deactivateScopeDefinitionMode() {
		return true;
	}

	public ISafeAutoCloseable execWithScopeDefinitionModelFiltersDisabled() {
		return new NoOpSafeAutoClosable();
	}
	
	// --------------------------------------------------------------------------------------------------
	// Scope state queries
	// --------------------------------------------------------------------------------------------------
	
	public boolean isInScope(MDFObject mdfObject) {
		// With no active scope, every object counts as in scope; otherwise the scope state
		// provider decides.
		if (isScopeActive()) {
			return getScopeStateProvider().isInScope(mdfObject);
		}
		return true;
	}
	
	public boolean isOutOfScopeNavigable(MDFObject mdfObject) {
		// With no active scope, nothing is out-of-scope navigable, which is the opposite default
		// to isInScope.
		if (isScopeActive()) {
			return getScopeStateProvider().isOutOfScopeNavigable(mdfObject);
		}
		return false;
	}
	
	/**
	 * This depends only on whether an active scope UUID exists, not on the per-thread flags kept
	 * in this class.
	 */
	public boolean isScopeEnabled() {
		// Scope check runtime status
		if (getActiveScopeUUID() != null) {
			return true;
		}
		return false;
	}
	
	public boolean isIgnoreRelationCheckForOutOfScopeArtifactsEnabled() {
		return _ignoreRelationCheckForOutOfScopeArtifactsEnabled.get();
	}

}
