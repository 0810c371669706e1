package aquintos.mdf.scope;

import aquintos.log.progress.IChildProgressMonitorManager;
import aquintos.mdf.dblayer.IUnloadStrategy;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.status.nodsl.base.IResultStatus;

/**
 * Stand-in for the host's scope: a named set of scope roots (permanent, temporary and
 * additional) that decides which model objects are loaded and visible.
 */
public interface IMDFScope {

  String getScopeUUID();

  String getName();

  boolean isPredefined();

  /** The permanent scope roots. */
  Set<MDFScopeRoot> getScopeElements();

  Collection<MDFScopeRoot> getTemporaryScopeElements();

  /** Permanent, temporary and additional roots. */
  Set<MDFScopeRoot> getAllScopeRoots();

  Set<String> getScopeElementXmiids();

  Set<String> getTemporaryScopeElementXmiids();

  Set<String> getScopeDefinitionXmiids();

  boolean isScopeRoot(String xmiid);

  void addToScope(MDFScopeRoot scopeRoot);

  void addToScope(MDFScopeRoot scopeRoot, boolean forceAddToTemporaryScope);

  IStatus addToScope(Set<MDFScopeRoot> scopeRootObjects, boolean isActiveScope, boolean loadObjects,
      boolean useScopeLoadToken, IProgressMonitor progressMonitor);

  void removeFromScope(IMDFClientScopeHandler scopeHandler, Collection<Object> scopeRootsToRemove,
      boolean isActiveScope, IProgressMonitor monitor);

  /** Removes the root with this XMI-ID; true if the scope no longer holds it as its own entry. */
  boolean removeScopeEntry(String xmiid);

  void clearTemporaryScopeElementCollection();

  /** Drops roots made redundant by a new element in scope. */
  void clearRedundanciesInScopeDefinition(MDFOutermostPackage outermostPackage, MDFObject newElementInScope);

  void addAdditionalScopeRoots(Collection<String> additionalScopeRoots);

  Set<MDFScopeRoot> getAdditionalScopeRoots();

  Collection<String> getAdditionalScopeRootsXmiIds();

  void clearAdditionalScopeRoots();

  void removeAdditionalScopeRoots(Collection<String> scopeRoots);

  /** Renames root XMI-IDs (old to new). */
  void replaceXmiids(Map<String, String> old2NewXmiids);

  /** Sets the in-scope flags of all scope roots. */
  void setScopeFlags(IScopeChangeVisitor changeVisitor);

  void setScopeFlags(Set<MDFScopeRoot> roots, IScopeChangeVisitor changeVisitor, IProgressMonitor monitor);

  IResultStatus<Set<MDFScopeRoot>> unloadAndLoadScopeArtifacts(IUnloadStrategy unloadStrategy,
      IMDFClientScopeHandler mdfClientScopeHandler, boolean scopeSwitch, IChildProgressMonitorManager monitor);
}
