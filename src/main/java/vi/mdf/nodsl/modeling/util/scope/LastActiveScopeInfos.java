package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.scope.MDFScopeRoot;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Entity that contains scope informations about active {@link DefaultMDFClientScopeHandler scope} or
 * last active {@link IMDFScope temporary scope}.
 */
class LastActiveScopeInfos
{
 
   /** 
    * Defined scope root xmiids 
    */
   private Set<String> _scopeRootXmiids = new HashSet<>();

   /** 
    * Work value for {@link IScopeRootProvider#getAdditionalScopeRoots()}
    */
   Set<String> _additionalScopeRootXmiids = new HashSet<>();
   
   /** 
    * Defined scope root xmiids in temporary scope from {@link IMDFScope#getScopeRoots()}
    */
   private Set<MDFScopeRoot> _temporaryScopeRootXmiids = new HashSet<>();

   /**
    * Add the given rootXMIIDs to the scope.
    * 
    * @param rootXmiIds
    *           the root XMIIDs to be added to the scope
    */
   public void addScopeRoots(Set<String> rootXmiIds)
   {
      // Accumulates into the existing set, and duplicate XMIIDs collapse. A null argument makes
      // HashSet.addAll throw a NullPointerException.
      _scopeRootXmiids.addAll(rootXmiIds);
   }

   /**
    * Clears the scope roots
    */
   public void clearScopeRoots()
   {
      _scopeRootXmiids.clear();
   }

   /**
    * Gets the scope roots.
    * 
    * @return scope roots.
    */
   public Collection<String> getScopeRoots()
   {
      // A read-only view; later addScopeRoots or clearScopeRoots calls show through it.
      return Collections.unmodifiableCollection(_scopeRootXmiids);
   }

   /**
    * Sets the additional scope roots to the given additional scope roots
    * 
    * @param additionalScopeRootsXmiIds
    *           the additional scope root XMIIDs
    */
   public void setAdditionalScopeRoots(Collection<String> additionalScopeRootsXmiIds)
   {
      // Replaces the set with a copy, so later changes to the argument do not reach this object.
      _additionalScopeRootXmiids = new HashSet<>(additionalScopeRootsXmiIds);
   }

   /**
    * Gets the additional scope roots.
    * 
    * @return additional scope roots.
    */
   public Collection<String> getAdditionalScopeRoots()
   {
      return Collections.unmodifiableCollection(_additionalScopeRootXmiids);
   }

   /**
    * Add the given additional root XMIIDs to the scope.
    * 
    * @param additionalScopeRootXmiids
    *           the additional root XMIIDs to be added to the scope
    */
   public void addAdditionalScopeRoots(Collection<String> additionalScopeRootXmiids)
   {
      // Adds to the current set, which may be the copy made in setAdditionalScopeRoots.
      _additionalScopeRootXmiids.addAll(additionalScopeRootXmiids);
   }

   /**
    * Gets the temporary scope roots.
    * 
    * @return temporary scope roots.
    */
   public Set<MDFScopeRoot> getTemporaryScopeRoots()
   {
      // A read-only view over whatever set was last assigned.
      return Collections.unmodifiableSet(_temporaryScopeRootXmiids);
   }

   /**
    * Sets temporary scope roots
    * 
    * @param scopeRoots
    *           the temporary scope roots
    */
   public void setTemporaryScopeRoots(Set<MDFScopeRoot> scopeRoots)
   {
      // The caller's set is stored without copying, so its later changes show through
      // getTemporaryScopeRoots. A null argument makes that getter throw.
      _temporaryScopeRootXmiids = scopeRoots;
   }
}
