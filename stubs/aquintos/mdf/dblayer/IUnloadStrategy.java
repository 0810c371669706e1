package aquintos.mdf.dblayer;

import aquintos.log.progress.IChildProgressMonitorManager;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Stand-in for the host's strategy that unloads model objects from an outermost package (a
 * service).
 */
public interface IUnloadStrategy {

  void unload(IInternalMDFOutermostPackage outermostPackage, Set<MDFObject> objectsToUnload);

  /** Unloads the subtrees of the given roots that are now out of scope. */
  void unloadObjectsOutOfScope(IInternalMDFOutermostPackage outermostPackage, Set<String> scopeRootXmiids);

  /** Unloads the given objects and everything not retained by the XMI-IDs to keep. */
  void unloadObjectsFromOutermost(IInternalMDFOutermostPackage outermostPackage, Collection<?> objectsToUnload,
      Set<String> xmiidsToKeep, boolean force, IChildProgressMonitorManager monitor);

  /**
   * Replaces the artifacts (and their subtrees) by proxies in their relations, keeping changed or
   * locked objects and the boundary (their reuses) loaded.
   */
  void replaceArtifactsWithProxies(Collection<MDFObject> artifacts, IInternalMDFOutermostPackage outermostPackage,
      Set<String> changedOrLockedXmiids, Set<MDFObject> boundary);

  /** A new modifiable set of the XMI-IDs of changed or locked objects, which must stay loaded. */
  Set<String> calculateChangedAndLockedXMIIDs(IInternalMDFOutermostPackage outermostPackage, IProgressMonitor monitor);
}
