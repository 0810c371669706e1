package vi.mdf.nodsl.modeling.util.structuredtypeof;

import aquintos.utilities.service.IShortTermedServiceUse;
import aquintos.utilities.service.MandatoryOSGiServiceUse;

import java.util.HashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.IStructuredTypeOfCheckerFacade;

/**
 * Delegate performing the STO repair of replaced artifacts.
 */
public class STOReplaceRestorationDelegate {

  /**
   * True only if the meta class has a structure sync relation that is also a to-source type-of
   * relation.
   */
  public static boolean isSTOType(MDFObject artifact) {
    MDFRelationInfo[] relationInfos = artifact.mdfGetClass().mdfGetRelationInfos();
    for (MDFRelationInfo relationInfo : relationInfos) {
      if (relationInfo.isStructureSyncRelation() && relationInfo.isToSourceIsTypeOf()) {
        return true;
      }
    }

    return false;
  }

  public static boolean isSTORepairAvailable(MDFObject type) {
    return STOUtility.canBeSTO(type);
  }

  /**
   * Executes the STO type update for the base types of all replaced types
   * whose version changed.
   * 
   * @param stoReplaceTPIStructure the replaced artifacts
   * @param versionChangedUUIDs    UUIDs of the artifacts with version changes
   */
  public static void repair(STOReplaceTPIStructure stoReplaceTPIStructure, Set<String> versionChangedUUIDs) {
    // determine base types of the version-changed STO types
    Set<MDFObject> baseTypes = new HashSet<>();
    try (IShortTermedServiceUse<IStructuredTypeOfCheckerFacade> serviceUse = new MandatoryOSGiServiceUse<>(
        STOReplaceRestorationDelegate.class, IStructuredTypeOfCheckerFacade.class)) {
      IStructuredTypeOfCheckerFacade facade = serviceUse.getService();
      for (MDFObject type : stoReplaceTPIStructure.getTypes()) {
        String typeUUID = type.getUUID();
        // Only artifacts whose version changed and whose meta class can be STO are repaired.
        if (versionChangedUUIDs.contains(typeUUID) && STOUtility.canBeSTO(type)) {
          // Types that share a base type collapse into one entry, so each base type is updated once.
          baseTypes.add(getBaseTypeForSTOArtifact(facade, type));
        }
      }
    }

    // update STO markers for base types
    for (MDFObject baseType : baseTypes) {
      baseType.mdfGetOutermostPackage().getMDFMetamodelMetadata().executeSTOTypeUpdate(baseType);
    }
  }

  /**
   * Retrieve base of a STO artifact or the STO artifact as fallback.
   */
  private static MDFObject getBaseTypeForSTOArtifact(IStructuredTypeOfCheckerFacade facade, MDFObject stoArtifact) {
    MDFObject baseType;
    // Passing true follows the type chain up to the outermost base type.
    MDFObject calculatedBaseType = facade.getType(stoArtifact, true);
    if (calculatedBaseType == null) {
      // fallback to STO-artifact itself
      baseType = stoArtifact;
    } else {
      baseType = calculatedBaseType;
    }

    return baseType;
  }

}
