package vi.mdf.nodsl.modeling.util.reuseunit;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.novosoft.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.novosoft.mdf.impl.MDFRelationInfo;

public class MDFReuseUnitToIntegrateUtility {
	/***
	 * Get or create a new boundaryIntegration to the passed reuse unit. A new object is created by using the object creator
	 * of the reuse unit's outermost package, added to the integration owner and assigned to the reuse unit.
	 * 
	 * @param reuseUnit Reuse unit to set boundary integration for
	 * @param integrationOwner Object which contains boundary integration
	 * @param assignedReuseUnitInfo MDFRelationInfo of new integration that points to passed reuse unit
	 * @param integrationClass Class type of boundary integration
	 * @return Existing boundary integration of the reuse unit or new one
	 */
	public static MDFReuseUnitBoundaryIntegration getOrCreateBoundaryIntegration(MDFReuseUnit reuseUnit, MDFReuseUnitBoundaryIntegrationOwner integrationOwner, MDFRelationInfo assignedReuseUnitInfo, Class<? extends MDFObject> integrationClass) {
		// An existing integration is returned unchanged. Owner, relation info and class are then
		// ignored.
		MDFReuseUnitBoundaryIntegration boundaryIntegration = reuseUnit.mdfGetBoundaryIntegration();
		if(boundaryIntegration == null) {
			return createBoundaryIntegration(reuseUnit, integrationOwner, assignedReuseUnitInfo, integrationClass);
		}else {
			return boundaryIntegration;
		}
	}
	
	private static MDFReuseUnitBoundaryIntegration createBoundaryIntegration(MDFReuseUnit reuseUnit, MDFReuseUnitBoundaryIntegrationOwner integrationOwner, MDFRelationInfo assignedReuseUnitInfo, Class<? extends MDFObject> integrationClass) {
		// Created by the object creator of the reuse unit's outermost package.
		MDFObject newIntegration = reuseUnit.mdfGetOutermostPackage().getMDFObjectCreator().createMDFObject(integrationClass);
		// Added to the owner before the reuse unit is assigned.
		integrationOwner.mdfGetBoundaryIntegrations().add(newIntegration);
		// The relation is set by its name. The created class must implement
		// MDFReuseUnitBoundaryIntegration, or the cast below throws a ClassCastException.
		newIntegration.mdfSetValue(assignedReuseUnitInfo.getName(), reuseUnit);
		return (MDFReuseUnitBoundaryIntegration)newIntegration;
	}
	
}
