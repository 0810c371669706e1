package vi.mdf.nodsl.modeling.util.reuseunit;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFReuseUnitCoreIntegration;

/**
 * Static helpers that decide whether core integrations and their artifacts cross the border of a
 * reuse unit hierarchy. A unit's own descendants and ancestors never count as foreign.
 */
public class MDFReuseUnitPropagationConstellationUtility {
	
	/***
	 * Checks whether the given artifact is contained in a core integration whose assigned reuse unit
	 * is foreign to the given reuse unit.
	 * 
	 * @param reuseUnit The reuse unit to check with. If null, every artifact contained in a core integration counts as foreign.
	 * @param propagatedArtifactInForeignCoreIntegration The artifact to check
	 * @return True if the artifact is in a core integration and this is a foreign relation, else False.
	 */
	public static boolean isArtifactInCoreIntegrationOfForeignReuseUnit(MDFReuseUnit reuseUnit, MDFObject propagatedArtifactInForeignCoreIntegration) {
		MDFReuseUnitCoreIntegration coreIntegration = MDFReuseUnitUtility.getCoreIntegration(propagatedArtifactInForeignCoreIntegration);
		// Checked before the null reuse unit, so an artifact outside any core integration is never
		// foreign, even when no reuse unit is given.
		if(coreIntegration == null) {
			return false;
		}else if(reuseUnit == null) {
			return true;
		}
		MDFReuseUnit coreIntegrationAssignedReuseUnit = coreIntegration.mdfGetAssignedReuseUnit();
		return areForeignOfEachOther(reuseUnit, coreIntegrationAssignedReuseUnit);
	}
	
	/***
	 * Get all artifacts contained in a core integration whose assigned reuse unit is not part of the
	 * hierarchy of the given reuse unit.
	 * 
	 * @param reuseUnit Associated reuse unit
	 * @param propagatedCoreArtifacts The artifacts of core to check
	 * @return A collection with core artifacts that come from a different reuse unit than the specified one
	 */
	public static Collection<MDFObject> getToIntegrateArtifactsInForeignReuseUnits(MDFReuseUnit reuseUnit, Collection<? extends MDFObject> propagatedCoreArtifacts) {
		//The artifacts whose core integration is assigned to a foreign reuse unit
		Collection<MDFObject> toIntegrateArtifactsInForeignReuseUnits = new HashSet<>();
		
		Collection<MDFReuseUnit> completeReuseUnitHierarchy;
		// With no reuse unit the hierarchy stays empty, so every artifact inside a core
		// integration is collected.
		if(reuseUnit == null) {
			completeReuseUnitHierarchy = new HashSet<>();
		}else {
			completeReuseUnitHierarchy = getCompleteReuseUnitHierarchy(reuseUnit);
		}
		
		// Artifacts outside a core integration are skipped. An empty input gives an empty result.
		for(MDFObject currentPropagatedCoreArtifact : propagatedCoreArtifacts) {
			//only care for artifacts contained in a core integration
			MDFReuseUnitCoreIntegration coreIntegration = MDFReuseUnitUtility.getCoreIntegration(currentPropagatedCoreArtifact);
			if(coreIntegration != null) {
				if(isToIntegrateArtifactInForeignReuseUnit(completeReuseUnitHierarchy, coreIntegration)) {
					toIntegrateArtifactsInForeignReuseUnits.add(currentPropagatedCoreArtifact);	
				}
			}
		}
		return toIntegrateArtifactsInForeignReuseUnits;
	}

	
	/***
	 * Checks if the reuse unit assigned to a core integration is outside the given reuse unit hierarchy
	 * @param completeReuseUnitHierarchy The reuse units to compare with
	 * @param coreIntegration Integration object containing artifact in foreign reuse unit
	 * @return True if it is in foreign reuse unit, else false
	 */
	private static boolean isToIntegrateArtifactInForeignReuseUnit(Collection<MDFReuseUnit> completeReuseUnitHierarchy, MDFReuseUnitCoreIntegration coreIntegration) {
		return !completeReuseUnitHierarchy.contains(coreIntegration.mdfGetAssignedReuseUnit());
	}
	
	/***
	 * Returns all reuse units that are part of the hierarchy below the given reuse unit (all levels included),
	 * together with the reuse units on its path to the root reuse unit.
	 * Reuse units referenced more than once are only added once.
	 */
	private static Collection<MDFReuseUnit> getCompleteReuseUnitHierarchy(MDFReuseUnit reuseUnit){
		Collection<MDFReuseUnit> completeReuseUnitHierarchy = MDFReuseUnitUtility.getCompleteReuseUnitHierarchy(reuseUnit);
		// Ancestors are added to the descendants so that an integration assigned to a parent unit
		// is treated as part of the own hierarchy.
		completeReuseUnitHierarchy.addAll(MDFReuseUnitUtility.getPathToRootReuseUnit(reuseUnit));
		return completeReuseUnitHierarchy;
	}
	
	
	/***
	 * Checks for an given core integration if the given artifact belongs to an foreign core.
	 * @param reuseUnitCoreIntegration The integration which is currently evaluated
	 * @param coreArtifact The artifact that is currently checked
	 * @return True if it is the core of foreign reuse unit, else false
	 */
	public static boolean isCoreOfForeignReuseUnit(MDFReuseUnitCoreIntegration reuseUnitCoreIntegration, MDFObject coreArtifact) {
		MDFReuseUnit assignedReuseUnit = reuseUnitCoreIntegration.mdfGetAssignedReuseUnit();
		// An integration without an assigned reuse unit never counts as foreign.
		if(assignedReuseUnit == null) {
			return false;
		}else {
			Collection<MDFReuseUnit> reuseUnitsContainingArtifactAsCore = coreArtifact.mdfGetCoreOfReuseUnits();
			// A single foreign owning unit is enough. An artifact that is core of no reuse unit
			// gives false.
			for(MDFReuseUnit reuseUnitContainingArtifactAsCore : reuseUnitsContainingArtifactAsCore) {
				if(areForeignOfEachOther(reuseUnitContainingArtifactAsCore, assignedReuseUnit)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/***
	 * Checks whether two reuse units are foreign to each other in a hierarchy.
	 * @param firstReuseUnit The first reuse unit to check
	 * @param secondReuseUnit The second reuse unit to check
	 * @return True if neither reuse unit lies on the other's path to the root reuse unit, else false.
	 */
	private static boolean areForeignOfEachOther(MDFReuseUnit firstReuseUnit, MDFReuseUnit secondReuseUnit){
		Set<MDFReuseUnit> pathToRootForFirstReuseUnit = MDFReuseUnitUtility.getPathToRootReuseUnit(firstReuseUnit); 
		Set<MDFReuseUnit> pathToRootForSecondReuseUnit = MDFReuseUnitUtility.getPathToRootReuseUnit(secondReuseUnit);
		
		// Example: A and B are children of root R. A and R are not foreign, because R is on A's
		// path to the root. A and B are foreign, because neither lies on the other's path.
		return !pathToRootForSecondReuseUnit.contains(firstReuseUnit) && !pathToRootForFirstReuseUnit.contains(secondReuseUnit);
	}
	
	
	/***
	 * This methods check whether a reuse unit core integration is allowed to be set within respective assigned
	 * reuse unit {@link MDFReuseUnitCoreIntegration#mdfGetAssignedReuseUnit()}.
	 * 
	 * The following rules are checked:
	 * Given that newCoreIntegration is not null:
	 * - every reuse unit having an artifact of the new integration as core must be part of the hierarchy of the passed reuse unit.
	 * 
	 * Given that newCoreIntegration is null:
	 * - Return false if the passed reuse unit is not scheduled for remove and an artifact of its current core integration is in its core.
	 * - Return true otherwise.
	 * 
	 * @param propagatedReuseUnit
	 * @param newCoreIntegration
	 * @return true if set is allowed, false otherwise
	 */
	public static boolean isSetOfCoreIntegrationAllowed(MDFReuseUnit propagatedReuseUnit, MDFReuseUnitCoreIntegration newCoreIntegration) {
		// A null integration means the current core integration is being removed.
		if(newCoreIntegration != null) {
			Collection<MDFReuseUnit> completeReuseUnitHierarchy = getCompleteReuseUnitHierarchy(propagatedReuseUnit);
			Collection<MDFObject> coreArtifactsToIntegrate = newCoreIntegration.mdfGetCoreArtifactsToIntegrate();
			for(MDFObject coreArtifactToIntegrate : coreArtifactsToIntegrate) {
				Collection<MDFReuseUnit> coreOfReuseUnits = coreArtifactToIntegrate.mdfGetCoreOfReuseUnits();
				for(MDFReuseUnit coreReuseUnit : coreOfReuseUnits) {
					// One owning unit outside the hierarchy blocks the set. An integration with no
					// artifacts is always allowed.
					if(!completeReuseUnitHierarchy.contains(coreReuseUnit)) {
						return false;
					}
				}
			}
			return true;
		}else {
					boolean isToDeleteReuseUnitScheduledForRemove = propagatedReuseUnit.isScheduledForRemove();
					// A unit scheduled for removal may drop its integration even if its core still
					// holds integrated artifacts.
					if(!isToDeleteReuseUnitScheduledForRemove) {
						if(isArtifactOfCoreIntegrationInCore(propagatedReuseUnit)) {
							return false;
						}
					}
		}
		return true;
	}
	
	/**
	 * True only if a current core integration exists and at least one of its artifacts is in this
	 * unit's own core.
	 */
	private static boolean isArtifactOfCoreIntegrationInCore(MDFReuseUnit propagatedReuseUnit) {
		MDFReuseUnitCoreIntegration oldCoreIntegration = propagatedReuseUnit.mdfGetCoreIntegration();
		if(oldCoreIntegration != null) {
			Collection<MDFObject> coreArtifacts = propagatedReuseUnit.mdfGetReuseUnitCore();
			for(MDFObject currentCoreIntegrationArtifact : oldCoreIntegration.mdfGetCoreArtifactsToIntegrate()) {
				if(coreArtifacts.contains(currentCoreIntegrationArtifact)) {
					return true;
				}
			}
		}
		return false;
	}
	
}
