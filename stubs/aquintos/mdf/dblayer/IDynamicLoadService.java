package aquintos.mdf.dblayer;

import aquintos.mdf.IMDFModelAccess;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Stand-in for the host's dynamic load service: loads the parts of a model a scope needs and
 * unloads the rest. The model access may be null (the service's own).
 */
public interface IDynamicLoadService {

  /**
   * Loads the subtrees of the given scope roots, keeping the roots to retain loaded.
   *
   * @param incremental whether the roots are added to an already loaded scope
   * @param useScopeLoadToken whether the load takes the scope load token
   */
  IStatus loadScopeByXmiids(IMDFModelAccess<?, ?> modelAccess, Set<String> scopeRootXmiids,
      Collection<String> scopeRootsToRetain, boolean incremental, boolean useScopeLoadToken,
      IProgressMonitor monitor);

  /** As {@link #loadScopeByXmiids}, with the roots given by UUID. */
  IStatus loadScopeByUuids(IMDFModelAccess<?, ?> modelAccess, Set<String> scopeRootUuids,
      Collection<String> scopeRootsToRetain, boolean incremental, boolean useScopeLoadToken,
      IProgressMonitor monitor);

  /** Unloads the objects with the given UUIDs, stopping at the boundary UUIDs. */
  IStatus unloadObjects(IMDFModelAccess<?, ?> modelAccess, IInternalMDFOutermostPackage outermostPackage,
      Set<String> uuids, Set<String> boundaryUuids, boolean force, IProgressMonitor monitor);

  IUnloadStrategy getDefaultUnloadStrategy();
}
