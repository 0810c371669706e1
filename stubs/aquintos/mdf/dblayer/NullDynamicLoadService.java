package aquintos.mdf.dblayer;

import aquintos.mdf.IMDFModelAccess;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Stand-in for the host's dynamic load service used where there is none: the whole model is
 * loaded already, so loading and unloading do nothing and succeed.
 */
public class NullDynamicLoadService implements IDynamicLoadService {

  @Override
  public IStatus loadScopeByXmiids(IMDFModelAccess<?, ?> modelAccess, Set<String> scopeRootXmiids,
      Collection<String> scopeRootsToRetain, boolean incremental, boolean useScopeLoadToken,
      IProgressMonitor monitor) {
    return Status.OK_STATUS;
  }

  @Override
  public IStatus loadScopeByUuids(IMDFModelAccess<?, ?> modelAccess, Set<String> scopeRootUuids,
      Collection<String> scopeRootsToRetain, boolean incremental, boolean useScopeLoadToken,
      IProgressMonitor monitor) {
    return Status.OK_STATUS;
  }

  @Override
  public IStatus unloadObjects(IMDFModelAccess<?, ?> modelAccess, IInternalMDFOutermostPackage outermostPackage,
      Set<String> uuids, Set<String> boundaryUuids, boolean force, IProgressMonitor monitor) {
    return Status.OK_STATUS;
  }

  /** There is no unload strategy: null. */
  @Override
  public IUnloadStrategy getDefaultUnloadStrategy() {
    return null;
  }
}
