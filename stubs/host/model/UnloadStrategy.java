package host.model;

import aquintos.log.progress.IChildProgressMonitorManager;
import aquintos.mdf.dblayer.IUnloadStrategy;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.service.component.annotations.Component;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Part of the stand-in host's in-memory repository: the unload strategy service, registered as an
 * OSGi component. The whole model lives in memory and there is no store to load it back from, so
 * nothing is unloaded; the changed and locked objects (which must stay loaded) are those whose
 * status flags say so.
 */
@Component(service = IUnloadStrategy.class)
public class UnloadStrategy implements IUnloadStrategy {

  @Override
  public void unload(IInternalMDFOutermostPackage outermostPackage, Set<MDFObject> objectsToUnload) {
    // the model stays in memory
  }

  @Override
  public void unloadObjectsOutOfScope(IInternalMDFOutermostPackage outermostPackage, Set<String> scopeRootXmiids) {
    // the model stays in memory
  }

  @Override
  public void unloadObjectsFromOutermost(IInternalMDFOutermostPackage outermostPackage, Collection<?> objectsToUnload,
      Set<String> xmiidsToKeep, boolean force, IChildProgressMonitorManager monitor) {
    // the model stays in memory
  }

  @Override
  public void replaceArtifactsWithProxies(Collection<MDFObject> artifacts, IInternalMDFOutermostPackage outermostPackage,
      Set<String> changedOrLockedXmiids, Set<MDFObject> boundary) {
    // the model stays in memory
  }

  /** The XMI-IDs of the objects flagged changed or locked (exclusively or shared). */
  @Override
  public Set<String> calculateChangedAndLockedXMIIDs(IInternalMDFOutermostPackage outermostPackage,
      IProgressMonitor monitor) {
    Set<String> result = new LinkedHashSet<>();
    for (ModelObject object : ((OutermostPackage) outermostPackage).objects()) {
      if (object.isChanged() || object.isLocked() || object.isSharedLocked()) {
        result.add(object.getXMIID());
      }
    }
    return result;
  }
}
