package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.scope.IScopeDefinition;
import aquintos.mdf.scope.MDFScopeRoot;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Interface for Services which provide additional functionality to handle {@link IScopeDefinition ScopeDefinitions}.
 */
public interface IScopeDefinitionService
{
   /**
    * As long as such a services provider exists for the {@link MDFOutermostPackage}, an {@link IScopeDefinition} is
    * returned. In case some detail of the ScopeDefinition has no corresponding value, the value may be null.
    *
    * @param outermostPackage
    *           However each scope needs (up-)references.
    * @param scopeName The name of the requested scope.
    * @return null or an instance of IScopeDefinition according to the xmmi store of the MDFOutermostPackage.
    */
   IScopeDefinition getScopeDefinition(MDFOutermostPackage outermostPackage, String scopeName);

   /**
    * Given {@code scopeRoots} are added to the scope of {@code outermostPackage}, loading transitively.
    * 
    * An implementation shall always add the given artifacts to the client scope of {@code outermostPackage}.
    * 
    * @param outermostPackage
    *           {@link MDFOutermostPackage}, where the given {@code scopeRoots} shall be added to the client scope
    * @param scopeRoots
    *           Collection of {@link MDFScopeRoot}s to add temporarily to the client scope
    * @param monitor
    *           Progress monitoring
    * @return {@link IStatus#OK} if all scopeRoots was successfully added, otherwise two different stati may appear
    *         depending on the severity:
    *         <ul>
    *         <li>{@link IStatus#WARNING} if some elements could not have been added to the scope</li>
    *         <li>{@link IStatus#ERROR} if the scope could not have been loaded at all, because of execution failures,
    *         ect...</li>
    *         </ul>
    */
   default IStatus addScopeRootsTemporary(MDFOutermostPackage outermostPackage, Collection<MDFScopeRoot> scopeRoots, IProgressMonitor monitor)
   {

      // This overload delegates with loadTransitively set to true. Implementations therefore only
      // need the four-argument variant. The returned status keeps the same meaning: OK when all
      // roots were added, WARNING when only some were added, ERROR when nothing could be loaded.
      return addScopeRootsTemporary(outermostPackage, scopeRoots, true, monitor);
   }

   /**
    * Given {@code scopeRoots} are added to the scope of {@code outermostPackage}.
    * 
    * An implementation shall always add the given artifacts to the client scope of {@code outermostPackage}.
    * 
    * @param outermostPackage
    *           {@link MDFOutermostPackage}, where the given {@code scopeRoots} shall be added to the client scope
    * @param scopeRoots
    *           Collection of {@link MDFScopeRoot}s to add temporarily to the client scope
    * @param loadTransitively
    *           Indicates whether loading shall be transitive or not
    * @param monitor
    *           Progress monitoring
    * @return {@link IStatus#OK} if all scopeRoots was successfully added, otherwise two different stati may appear
    *         depending on the severity:
    *         <ul>
    *         <li>{@link IStatus#WARNING} if some elements could not have been added to the scope</li>
    *         <li>{@link IStatus#ERROR} if the scope could not have been loaded at all, because of execution failures,
    *         ect...</li>
    *         </ul>
    */
   IStatus addScopeRootsTemporary(MDFOutermostPackage outermostPackage, Collection<MDFScopeRoot> scopeRoots, boolean loadTransitively, IProgressMonitor monitor);

   /**
    * XMIIDs, which are not already within the project and its corresponding scope of {@code outermostPackage} are added
    * to the elements to delete which will be committed with save.
    * 
    * @param outermostPackage
    *           {@link MDFOutermostPackage}, where the given {@code xmiids} shall be added to the client scope
    * @param xmiids
    *           Collection of xmiids, which will be added to the elements to delete
    * @param monitor
    *           Progress monitoring
    * @return the status of the operation
    */
   IStatus addMissingScopeArtifactsToDelete(MDFOutermostPackage outermostPackage, Collection<String> xmiids, IProgressMonitor monitor);
}
