/*
 * Serves scope queries for the middleware by keeping all scope state per thread. Each thread holds
 * its own active scope UUID, its own map of scopes keyed by UUID and its own scope state provider.
 * A thread is expected to call setScopeStateProvider first and then activateScope, which records
 * the UUID and notifies the provider. deactivateActiveScope clears the UUID and the provider but
 * keeps the thread's scope map. Queries such as getActiveScope and getAdditionalScopeRoots read
 * these per-thread values, while operations that would change scope membership throw
 * UnsupportedOperationException.
 */
package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.scope.IMDFScope;
import aquintos.mdf.scope.IMDFScopeConfiguration;
import aquintos.mdf.scope.MDFScopeRoot;
import aquintos.mdf.scope.state.IScopeStateProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.scope.state.CalculatingScopeStateProvider;

/**
 * A scope handler suitable for the middleware.
 * It forwards all the requests for scope-specific state to a scope state provider which gets the data from the client.
 *
 */
public class MDFServerScopeHandler extends AbstractMDFScopeHandler {
    
    /**
     * Shared message for the operations this handler rejects, those that change scope contents or
     * last-active scope data.
     */
    private static final String NOT_SUPPORTED_BY_MIDDLEWARE = "This operation is not supported by the middleware!";

    /**
     * The UUID of the currently active scope of the current thread.
     */
    private ThreadLocal<String> _activeScopeUUID = new ThreadLocal<String>();
    
    /**
     * The scope definitions of the current thread.
     */
    // Map contains: key == UUID, value == Scope
    private ThreadLocal<Map<String, IMDFScope>> _scopes = new ThreadLocal<Map<String, IMDFScope>>();

    /**
     * The scope state provider is used to query for information regarding the active scope of the current thread. 
     */
    private ThreadLocal<IScopeStateProvider> _scopeStateProvider = new ThreadLocal<IScopeStateProvider>();
    
    /**
     * Creates a new MDFServerScopeHandler.
     * 
     * @param outermostPackage  The outermost package for which the MDFScopeHandler is responsible 
     */
    public MDFServerScopeHandler(IInternalMDFOutermostPackage outermostPackage) {
        super(outermostPackage);        
    }
    
    public void init() {
        // no state to initialize
    }
    
    @Override
    public Map<String, IMDFScope> getScopes() {
        // The map is created lazily on first access per thread, so each thread starts with an
        // empty map until it adds scopes through addScope.
        Map<String, IMDFScope> scopes = _scopes.get();
        if (scopes == null) {
            scopes = new HashMap<String, IMDFScope>();
            _scopes.set(scopes);
        }
        return scopes;
    }
    
    @Override
    protected void addScope(String scopeUUID, IMDFScope scope) {
        getScopes().put(scopeUUID, scope);
    }
    
    @Override
    public boolean isScopeActive() {
        // Both the inherited per-thread activity flag and a recorded UUID must be present; after
        // deactivateActiveScope the UUID is gone, so this returns false even while the flag is
        // still set.
        if (_isScopeActiveThreadLocal.get()) {
            if (getActiveScopeUUID() != null) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public IStatus activateScope(final String activeScope, IProgressMonitor monitor) {        
        // Stores the UUID for the calling thread only; other threads keep their own active scope.
        _activeScopeUUID.set(activeScope);

        // The provider is used without a null check, so setScopeStateProvider must already have
        // been called on this same thread, otherwise a NullPointerException follows.
        _scopeStateProvider.get().scopeActivated();
        
        return Status.OK_STATUS;
    }

    /**
     * Returns null rather than a status, so callers must not assume a non-null IStatus here.
     */
    public IStatus activateScopeDuringModelLoad(String activeScope) {     
        // nothing to activate in the middleware
        return null;
    }

    @Override
    public String getActiveScopeUUID() {
        return _activeScopeUUID.get();
    }

    @Override
    public IMDFScope getActiveScope() {
        // With no active UUID this looks up a null key, which a HashMap answers with null, so the
        // result is null both when no scope is active and when the UUID is unknown in this
        // thread's map.
        return getScopes().get(getActiveScopeUUID());
    }
    
    public String getActiveScopeName() {
        // Reads the thread locals directly instead of going through getScopes, so asking for the
        // name never creates an empty map as a side effect.
        final String activeClientScopeUUID = _activeScopeUUID.get();
        final Map<String, IMDFScope> scopeMap = _scopes.get();
        
        if ((activeClientScopeUUID != null) && (scopeMap != null)) {
            final IMDFScope mdfScope = scopeMap.get(activeClientScopeUUID);             
            return (mdfScope != null) ? mdfScope.getName() : null;
        } else {
            return null;
        }        
    }

    @Override
    public IStatus addToActiveScope(final Collection<? extends MDFObject> scopeRootObjects, final boolean addToTemporaryScope, final boolean loadObjects, final IProgressMonitor progressMonitor) {
            final String errorMessage = NOT_SUPPORTED_BY_MIDDLEWARE;            
            throw new UnsupportedOperationException(errorMessage);
    }
    
    public IStatus addToActiveScope(Set<MDFScopeRoot> scopeRootObjects, boolean useScopeLoadToken, IProgressMonitor progressMonitor) {
        final String errorMessage = NOT_SUPPORTED_BY_MIDDLEWARE;            
        throw new UnsupportedOperationException(errorMessage);
    }       
    
    public void addToScope(final Collection<? extends MDFObject> scopeRootObjects, final boolean ensureAllObjectsInScope, final String scopeUUID) {
            final String errorMessage = NOT_SUPPORTED_BY_MIDDLEWARE;
            throw new UnsupportedOperationException(errorMessage);
    }
    
    public void removeFromScope(final Collection<Object> scopeRootObjects, final IProgressMonitor monitor) {
            final String errorMessage = NOT_SUPPORTED_BY_MIDDLEWARE;
            throw new UnsupportedOperationException(errorMessage);  
    }
        
    public void removeFromScope(final Collection<Object> scopeRootObjects, String scopeUUID, final IProgressMonitor monitor) {
            final String errorMessage = NOT_SUPPORTED_BY_MIDDLEWARE;
            throw new UnsupportedOperationException(errorMessage);  
    }
    
    @Override
    public boolean isAddingNewArtifactsToScope() {
        return false;
    }

    public void updateChangedXMIIDs(Map<String, String> changedXMIIDs) {
        /*
         * We are in the middleware, the client is responsible for the change set.
         */
    }
    
    public MDFAutoCloseable execWithScopeCacheEnabled() {
        // Only a CalculatingScopeStateProvider offers a scope cache; for any other provider, or
        // none, null is returned, which a try-with-resources block accepts by skipping close.
        if (_scopeStateProvider.get() instanceof CalculatingScopeStateProvider) {            
            return ((CalculatingScopeStateProvider) _scopeStateProvider.get()).execWithScopeCacheEnabled();
        }
        
        return null;
    }
    
    public MDFAutoCloseable execWithDisabledScopeForAllThreads() {
        throw new UnsupportedOperationException();
    }
    
    public void setLastActiveScopeXMIIDs(Set<String> lastActiveScopeXMIIDs) {
        throw new UnsupportedOperationException(NOT_SUPPORTED_BY_MIDDLEWARE);
    }

    public Collection<String> getLastActiveScopeXMIIDs() {
        throw new UnsupportedOperationException(NOT_SUPPORTED_BY_MIDDLEWARE);
    }
    
    public boolean isScopeDefinitionMode() {
        return false;
    }

@Override
public boolean isScopeDefinitionModeWithoutActiveScopeCheck() {
    return false;
}

    public void configure(final IMDFScopeConfiguration scopeConfiguration) {
        // not relevant in the middleware
    }

    @Override
    public IScopeStateProvider getScopeStateProvider() {
        return _scopeStateProvider.get();
    }

    public void setScopeStateProvider(final IScopeStateProvider scopeCacheProvider) {
        _scopeStateProvider.set(scopeCacheProvider);
    }
    
    @Override
    public IStatus deactivateActiveScope(IProgressMonitor monitor) {                
        // Only the UUID and the provider are cleared; the scope map from getScopes stays attached
        // to the thread and is reused on the next activation.
        _activeScopeUUID.remove();
        _scopeStateProvider.remove();
        
        return Status.OK_STATUS;
    }

    @Override
    public Collection<String> getAdditionalScopeRoots() {
    	// Delegates to this thread's provider without a null check, so after deactivateActiveScope
    	// a new provider must be set before additional roots are requested.
    	return _scopeStateProvider.get().getAdditionalScopeRoots();
    }

    /**
     * Membership is checked against the provider's current collection on every call, so the result
     * follows whichever provider is set on the calling thread.
     */
    public boolean isAdditionalScopeRoot(String xmiId) {
        return getAdditionalScopeRoots().contains(xmiId);
    }

    public boolean supportsScopeFlags() {
        return false;
    }
    
    public void setLastActiveAdditionalScopeRoots(Collection<String> additionalScopeRootsXmiIds) {
        // not relevant in the middleware
    }
}
