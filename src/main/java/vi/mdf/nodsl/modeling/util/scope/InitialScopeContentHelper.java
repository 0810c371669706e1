package vi.mdf.nodsl.modeling.util.scope;

import aquintos.mdf.scope.IDefaultScopeDefinitionProvider;
import aquintos.utilities.service.IShortTermedServiceUse;
import aquintos.utilities.service.OptionalOSGiServiceUse;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.MultiStatus;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Defines the default initial and scope when opening/creating a new project.
 */
public class InitialScopeContentHelper
{
   /**
    * Provides {@link IDefaultScopeDefinitionProvider} or empty scope if no provider available.
    * 
    * @param outermostPackage
    *           the package for which the default scope is to be determined.
    * 
    * @return default scope XMIIDs.
    */
   @SuppressWarnings("resource")
   public static Set<String> getDefaultScopeXMIIDs(MDFOutermostPackage outermostPackage)
   {
      // Stays an immutable empty set when no provider service is registered.
      Set<String> set = Collections.emptySet();
      // The service use is closed when the block ends; only the returned set is kept.
      try (IShortTermedServiceUse<IDefaultScopeDefinitionProvider> optionalService =
               new OptionalOSGiServiceUse<>(InitialScopeContentHelper.class, IDefaultScopeDefinitionProvider.class))
      {
         IDefaultScopeDefinitionProvider attributeValuePairFactory = optionalService.getService();
         if (attributeValuePairFactory != null)
         {
            // The provider's result is returned unchanged, including null.
            set = attributeValuePairFactory.getDefaultScopeDefinition(outermostPackage);
         }
      }
      return set;
   }

   /**
    * Checks whether the model definition is okay to use the default initial scope definition (i.e. load all
    * {@link MDFOutermostPackage}s).
    * <p>
    * If the initial scope definition is not allowed for the model this status is returned with severity not
    * higher than warning. Otherwise it is OK or an error.
    * </p>
    * 
    * @return OK if the initial scope definition is allowed, otherwise a status with child statuses describing the
    *         problems with corresponding severity.
    */
   public static MultiStatus checkModelForScope()
   {
      // With no provider this status has no children and stays OK.
      MultiStatus status = new MultiStatus("vi.mdf.nodsl.modeling.legacy.util", 0, "", null); //$NON-NLS-1$ //TODO: further explanatory text
      try (@SuppressWarnings("resource")
      IShortTermedServiceUse<IDefaultScopeDefinitionProvider> optionalService =
               new OptionalOSGiServiceUse<>(InitialScopeContentHelper.class, IDefaultScopeDefinitionProvider.class))
      {
         IDefaultScopeDefinitionProvider attributeValuePairFactory = optionalService.getService();
         if (attributeValuePairFactory != null)
         {
            // The provider's status becomes a child, so the MultiStatus takes on the highest
            // severity among its children.
            status.add(attributeValuePairFactory.checkModelForScope());
         }
      }
      return status;
   }

   /**
    * Entry point for code wanting to know the initial content of a scope.
    * 
    * @param outermostPackage
    *           the package for which the loaded elements are to be determined.
    * @return list of XMIID of initially loaded roots
    */
   public static Set<String> getInitialScopeXMIIDs(IInternalMDFOutermostPackage outermostPackage)
   {
      // Stays an immutable empty set when no provider service is registered.
      Set<String> initiallyLoaded = Collections.emptySet();
      try (@SuppressWarnings("resource")
      IShortTermedServiceUse<IDefaultScopeDefinitionProvider> optionalService =
               new OptionalOSGiServiceUse<>(InitialScopeContentHelper.class, IDefaultScopeDefinitionProvider.class))
      {
         // The provider's result is returned unchanged, including null.
         IDefaultScopeDefinitionProvider attributeValuePairFactory = optionalService.getService();
         if (attributeValuePairFactory != null)
         {
            initiallyLoaded = attributeValuePairFactory.getInitialLoadedRoots(outermostPackage);
         }
      }
      return initiallyLoaded;
   }

}
