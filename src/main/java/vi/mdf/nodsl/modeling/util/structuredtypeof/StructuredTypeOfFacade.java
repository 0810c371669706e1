/*
 * Looks up the IStructuredTypeOfCheckerFacade service through a ServiceTracker opened at
 * construction. It uses that service to fetch an artifact's type and to compare two artifacts'
 * types. Each call takes the tracker's current service.
 */
package vi.mdf.nodsl.modeling.util.structuredtypeof;

import javax.jmi.reflect.RefObject;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.IStructuredTypeOfCheckerFacade;
import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;

public class StructuredTypeOfFacade {

  private ServiceTracker<IStructuredTypeOfCheckerFacade, IStructuredTypeOfCheckerFacade> _structuredTypeFacadeTracker;

  public StructuredTypeOfFacade() {
    BundleContext bundleContext = MDFLegacyUtilActivator.getDefault().getBundle().getBundleContext();
    _structuredTypeFacadeTracker = new ServiceTracker<IStructuredTypeOfCheckerFacade, IStructuredTypeOfCheckerFacade>(bundleContext,
        IStructuredTypeOfCheckerFacade.class, null);
    _structuredTypeFacadeTracker.open();
  }

  public boolean hasEqualTypes(MDFObject source, RefObject target, boolean considerBaseType) {
    // Artifacts of different implementation classes count as unequal before any type lookup.
    if (source.getClass() != target.getClass()) {
      return false;
    }
    IStructuredTypeOfCheckerFacade structuredTypeOfCheckerFacade = _structuredTypeFacadeTracker.getService();
    MDFObject sourceType = structuredTypeOfCheckerFacade.getType(source, considerBaseType);
    MDFObject targetType = structuredTypeOfCheckerFacade.getType((MDFObject)target, considerBaseType);
    if (sourceType == null || targetType == null) {
      return false;
    }
    // Types must be the very same object. Even then, a type whose class is listed as without
    // completely defined structure is reported unequal.
    boolean equalTypes = sourceType == targetType;
    if (equalTypes && this.isTypeWithoutCompletelyDefinedStructure(sourceType)) {
      equalTypes = false;
    }

    return equalTypes;
  }

  public MDFObject getType(MDFObject artifact) {
    IStructuredTypeOfCheckerFacade structuredTypeOfCheckerFacade = _structuredTypeFacadeTracker.getService();

    return structuredTypeOfCheckerFacade.getType(artifact, false);
  }

  public boolean isTypeWithoutCompletelyDefinedStructure(MDFObject type) {
    IStructuredTypeOfCheckerFacade structuredTypeOfCheckerFacade = _structuredTypeFacadeTracker.getService();
    // Matching uses isInstance, so subclasses of a listed class count as well.
    for (Class<? extends MDFObject> exceptionClass : structuredTypeOfCheckerFacade.getTypesWithoutCompletelyDefinedStructure()) {
      if (exceptionClass.isInstance(type)) {
        return true;
      }
    }

    return false;
  }
}
