package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.mdf.reuseunit.IReuseUnitService;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.novosoft.mdf.ext.MDFReuseUnitCoreIntegration;

/***
 * This class is responsible to arrange the core/boundary to integrate structure of a reuse unit hierarchy.
 * 
 * Every to integrate artifact of the hierarchy is added to the core integration (if it is core of a reuse unit
 * in the hierarchy) or else to the boundary integration (if it is boundary of a reuse unit in the hierarchy)
 * of its relevant reuse unit. Missing integrations are created.
 */
public class MDFReuseUnitToIntegrateStructureHelper {

	private final IReuseUnitService _reuseUnitService;
	
	public MDFReuseUnitToIntegrateStructureHelper(IReuseUnitService reuseUnitService) {
		_reuseUnitService = reuseUnitService;
	}
	
	public void fixReuseUnitToIntegrateStructure(MDFReuseUnit reuseUnit){
		//start at the root reuse unit so the whole hierarchy is handled at once
		MDFReuseUnit rootReuseUnit = MDFReuseUnitUtility.getRootReuseUnit(reuseUnit);
		Set<MDFObject> coreBoundaryToIntegrate = MDFReuseUnitUtility.fetchCoreAndBoundaryToIntegrateRecursive(rootReuseUnit);
		// With nothing to integrate, no summarization is computed and no integration is created.
		if(!coreBoundaryToIntegrate.isEmpty()) {
			
			Set<MDFReuseUnit> allReuseUnits = MDFReuseUnitUtility.getCompleteReuseUnitHierarchy(rootReuseUnit);
			IMDFReuseUnitSummarization reuseUnitSummarization = MDFReuseUnitCoreBoundarySummarizer.summarizeCoreBoundary(rootReuseUnit);
			for(MDFObject toIntegrateArtifact : coreBoundaryToIntegrate) {
				// The relevant unit is dereferenced when the artifact is core or boundary in the
				// hierarchy, so it must not be null then.
				MDFReuseUnit relevantReuseUnit = reuseUnitSummarization.getRelevantReuseUnit(toIntegrateArtifact);
				// Core wins: an artifact that is both core and boundary in the hierarchy goes to
				// the core integration. Artifacts that are neither are left alone.
				if(existsAnyCommonReuseUnit(allReuseUnits, toIntegrateArtifact.mdfGetCoreOfReuseUnits())) {
					addToCoreIntegrationIfNecessary(toIntegrateArtifact, relevantReuseUnit);
				}else if(existsAnyCommonReuseUnit(allReuseUnits, toIntegrateArtifact.mdfGetBoundaryOfReuseUnits())) {
					addToBoundaryIntegrationIfNecessary(toIntegrateArtifact, relevantReuseUnit);
				}
			}
		}
	}
	
	private void addToBoundaryIntegrationIfNecessary(MDFObject toIntegrateArtifact, MDFReuseUnit relevantReuseUnit) {
		MDFReuseUnitBoundaryIntegration boundaryIntegration = relevantReuseUnit.mdfGetBoundaryIntegration();
		// Artifacts already contained directly in that integration are skipped, so a repeated run
		// changes nothing.
		if(toIntegrateArtifact.refImmediateComposite() != boundaryIntegration) {
			if(boundaryIntegration == null) {
				boundaryIntegration = _reuseUnitService.createBoundaryIntegration(relevantReuseUnit);
			}
			Collection<MDFObject> boundaryArtifactsToIntegrate = boundaryIntegration.mdfGetBoundaryArtifactsToIntegrate();
			boundaryArtifactsToIntegrate.add(toIntegrateArtifact);
		}
	}
	
	private void addToCoreIntegrationIfNecessary(MDFObject toIntegrateArtifact, MDFReuseUnit relevantReuseUnit) {
		MDFReuseUnitCoreIntegration coreIntegration = relevantReuseUnit.mdfGetCoreIntegration();
		if(toIntegrateArtifact.refImmediateComposite() != coreIntegration) {
			if(coreIntegration == null) {
				coreIntegration = _reuseUnitService.createCoreIntegration(relevantReuseUnit);
			}
			// Despite its name, this holds the core artifacts of the core integration.
			Collection<MDFObject> boundaryArtifactsToIntegrate = coreIntegration.mdfGetCoreArtifactsToIntegrate();
			boundaryArtifactsToIntegrate.add(toIntegrateArtifact);
		}
	}
	
	private static boolean existsAnyCommonReuseUnit(Set<MDFReuseUnit> allReuseUnits, Collection<MDFReuseUnit> coreReuseUnits) {
		if(!coreReuseUnits.isEmpty() && !Collections.disjoint(coreReuseUnits, allReuseUnits)) {
			return true;
		}
		return false;
	}
	
}
