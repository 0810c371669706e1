package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.scope.ActiveScopeRoots;
import aquintos.mdf.scope.IScopeRootProvider;

import java.util.Collection;
import java.util.Collections;

/**
 * A simple container for active Scope XMIIDs.
 */
public class DefaultScopeRootProvider implements IScopeRootProvider
{
   /**
    * The XMIID values, or <code>null</code>, if there is currently no active scope.
    */
   private ActiveScopeRoots _activeScopeRootXMIIDs;

   /**
    * Creates a new instance.
    * 
    * @param activeScopeRootXMIIDs
    *            The set of scope root XMIIDs may be <code>null</code>, in which case no scope or the full scope will be
    *            used.
    */
   public DefaultScopeRootProvider(ActiveScopeRoots activeScopeRootXMIIDs)
   {
      super();
      // Stored as given and may be null; getActiveScopeRootXmiids then returns null.
      _activeScopeRootXMIIDs = activeScopeRootXMIIDs;
   }

   /**
    * Creates a new instance.
    * 
    * @param scopeRootProvider
    *            The {@link IScopeRootProvider scope root provider} to copy the values from.
    */
   public DefaultScopeRootProvider(IScopeRootProvider scopeRootProvider)
   {
      // The roots are read from the other provider once, at construction. That provider is not
      // queried again.
      this(scopeRootProvider.getActiveScopeRootXmiids());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ActiveScopeRoots getActiveScopeRootXmiids()
   {
      return _activeScopeRootXMIIDs;
   }

   /**
    * Default implementation that returns {@link Collections#emptySet()}. Subclasses may overwrite this.
    * 
    * @return an empty collection
    */
   public Collection<String> getAdditionalScopeRoots()
   {
      // Collections.emptySet() is immutable, so callers cannot add to the returned collection.
      return Collections.emptySet();
   }
}
