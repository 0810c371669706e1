package vi.mdf.nodsl.modeling.util.scope;

import aquintos.log.progress.IChildProgressMonitorManager;
import aquintos.mdf.dblayer.IUnloadStrategy;
import aquintos.mdf.scope.IMDFClientScopeHandler;
import aquintos.mdf.scope.IMDFScope;
import aquintos.mdf.scope.MDFScopeRoot;
import aquintos.utilities.status.ResultStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import vi.status.nodsl.base.IResultStatus;

/**
 * Services that is able to load and unload Scope elements.
 */
public interface IScopeLoadService
{
   /**
    * Scope loading provider service that does nothing.
    */
   IScopeLoadService DEFAULT = new IScopeLoadService()
   {

      // Loads nothing and always reports OK, so callers see success although the store is
      // unchanged.
      @Override
      public IStatus loadScopeArtifacts(
               Set<MDFScopeRoot> scopeRootsToLoad,
               Set<MDFScopeRoot> scopeRootsAlreadyInScope,
               IMDFScope scopeRootsLoadedInByThisScope,
               boolean useInvertedNavigationInformation,
               IProgressMonitor monitor)
      {
         return Status.OK_STATUS;
      }

      // Unloads nothing and always reports OK.
      @Override
      public IStatus unloadScopeRoot(
               Set<Object> skippedAndNavigatedRemovedFromScopeArtifactsToIgnore,
               Set<String> skippedScopeArtifactsToIgnore,
               Collection<String> scopeRootXmiidsToUnload,
               IProgressMonitor monitor)
      {
         return Status.OK_STATUS;
      }

      // Neither unloads, loads nor switches the scope. It returns OK with an immutable empty set,
      // so callers get "no roots loaded" rather than null.
      @Override
      public IResultStatus<Set<MDFScopeRoot>> unloadAndLoadScopeArtifacts(
               IUnloadStrategy unloadStrategy,
               IMDFClientScopeHandler scopeHandler,
               IMDFScope scopeToLoad,
               boolean switchScope,
               IChildProgressMonitorManager progressMonitorManager)
      {
         return ResultStatus.createOK(Collections.emptySet());
      }
   };

   /**
    * Loads scope root elements and inherent navigated child elements into MDF store and navigation context map.
    * 
    * @param scopeRootsToLoad
    *             ScopeRoots that needs to be loaded.
    * @param contextElementsInActiveScope
    *             Ignored navigated ScopeRoot elements and navigated child elements.
    * @param activeScope
    *             The activeScope, which the scopeRoots should be loaded into.
    * @param useInvertedNavigationInformation
    *             If <code>true</code>, navigation information information about the deleted element is used to determine
    *             (contained in and containing) navigation information. Otherwise, navigation information from the model
    *             will be used.
    * @param monitor
    *             IProgressMonitor showing progress.
    * @return A status that contains information about the current progress.
    */
   IStatus loadScopeArtifacts(
            Set<MDFScopeRoot> scopeRootsToLoad,
            Set<MDFScopeRoot> contextElementsInActiveScope,
            IMDFScope activeScope,
            boolean useInvertedNavigationInformation,
            IProgressMonitor monitor);

   /**
    * Unloads 2 Levels of navigated Artifact elements (the navigated ScopeRoot and its first navigated child).
    * 
    * @param skippedAndNavigatedRemovedFromScopeArtifactsToIgnore
    *             Artifacts that need to be ignored.
    * @param skippedScopeRoots
    *             Scope root elements that are ConnectedArtifacts, thus skipped while loading, must not be added to
    *             navigation elements.
    * @param scopeRootsToUnload
    *             ScopeRoot elements that need to be unloaded.
    * @param monitor
    *             IProgressMonitor showing progress.
    *
    * @return A status that contains information about the current progress.
    */
   IStatus unloadScopeRoot(
            Set<Object> skippedAndNavigatedRemovedFromScopeArtifactsToIgnore,
            Set<String> skippedScopeRoots,
            Collection<String> scopeRootsToUnload,
            IProgressMonitor monitor);

   /**
    * Determines which artifacts need to be unloaded using the given <code>unloadStrategy</code>
    * and loads the given <code>scopeToLoad</code> into the given <code>scopeHandler</code>
    * <p>
    * Potentially switches the active scope of the scope handler to the given scope.
    * </p>
    * 
    * @param unloadStrategy   {@link IUnloadStrategy} whose {@link IUnloadStrategy#getUnloadArtifacts()} should be
    *        fetched and unloaded. Must not be <code>null</code>.
    *        <p>
    *        If <code>unloadStrategy</code> is not of type {@link INestingUnloadStrategy} it's subordinates
    *        {@link IUnloadStrategy#getUnloadArtifacts()} should be fetched and unloaded too.
    *        </p>
    * @param scopeHandler     {@link IMDFClientScopeHandler} to be used as scope handler.
    *        Must not be <code>null</code>.
    * @param scopeToLoad      {@link IMDFScope} to be loaded into the scope of the given <code>scopeHandler</code>.
    *        Must not be <code>null</code>.
    * @param switchScope      <code>true</code> to switch the internal active scope of the <code>scopeHandler</code>
    *        or <code>false</code> to keep the active scope.
    * @param progressMonitor  {@link IChildProgressMonitorManager} to be used as progress monitor.
    *        Must not be <code>null</code>.
    * @return The scope root MDF objects that have been cascadingly loaded. Must not be <code>null</code>.
    */
   IResultStatus<Set<MDFScopeRoot>> unloadAndLoadScopeArtifacts(
            IUnloadStrategy unloadStrategy,
            IMDFClientScopeHandler scopeHandler,
            IMDFScope scopeToLoad,
            boolean switchScope,
            IChildProgressMonitorManager progressMonitor
            );
}
