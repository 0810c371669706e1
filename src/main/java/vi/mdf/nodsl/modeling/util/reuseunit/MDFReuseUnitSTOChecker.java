package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.mdf.nodsl.modeling.IStructuredTypeOfCheckerFacade;
import vi.mdf.nodsl.modeling.util.structuredtypeof.STOUtility;

/***
 * Checks the structuredTypeOf (STO) representation of the objects of a reuse unit hierarchy.
 * 
 * There are two possible error cases: Type and Root.
 * 
 * Type: Present if an object on the STO type chain of a container root in the core is not part of the
 * complete core of the reuse unit.
 * 
 * Root: Present if an object in core/boundary has an STO parent but no complex type on its STO type chain.
 */
public class MDFReuseUnitSTOChecker {

	/**
	 * Resolved through get() on every type lookup, not once at construction.
	 */
	private Supplier<IStructuredTypeOfCheckerFacade> _structuredTypeOfCheckerFacade;
	
	public MDFReuseUnitSTOChecker(Supplier<IStructuredTypeOfCheckerFacade> structuredTypeOfCheckerFacade) { 
		_structuredTypeOfCheckerFacade = structuredTypeOfCheckerFacade;
	}
	
	public MDFReuseUnitSTOCheckerResult checkSTOTypesOfReuseUnit(MDFReuseUnit reuseUnit) {
		MDFReuseUnitSTOCheckerResult result = new MDFReuseUnitSTOCheckerResult();
		if(reuseUnit != null) {
			Set<Pair<MDFObject, MDFObject>> resultSet = new HashSet<>();
			
			// Pairs found in any unit of the hierarchy are collected in a set, so a pair found by
			// several units is reported once.
			Collection<MDFReuseUnit> allReuseUnits = MDFReuseUnitUtility.getCompleteReuseUnitHierarchy(reuseUnit);
			for(MDFReuseUnit currentReuseUnit : allReuseUnits) {
				resultSet.addAll(checkSTOTypesOfReuseUnitInternaly(currentReuseUnit));
			}
			
			for(Pair<MDFObject, MDFObject> currPair : resultSet) {
				// Every error is reported under the passed reuse unit, not under the unit where it
				// was found.
				result.addErrorObjects(reuseUnit, currPair.getValue1(), currPair.getValue2(), MDFReuseUnitSTOCheckerResult.ErrorType.TYPE_ERROR);
			}
		}
		return result;
	}
	
	private List<Pair<MDFObject, MDFObject>> checkSTOTypesOfReuseUnitInternaly(MDFReuseUnit reuseUnit) { 
		List<Pair<MDFObject, MDFObject>> resultList = new ArrayList<>();
		// Propagated units are skipped here. Their core is covered when the unit they belong to is
		// checked.
		if(reuseUnit != null && !MDFReuseUnitUtility.isPropagatedReuseUnit(reuseUnit)) {
			// Deep fetch of the complete core incl. subtrees.
			Set<MDFObject> coreAndBoundaryDeep = MDFReuseUnitUtility.fetchCompleteCoreIncludingSubtrees(Collections.singleton(reuseUnit));
			
			Set<MDFReuseUnit> relevantReuseUnits = new HashSet<>();
			relevantReuseUnits.add(reuseUnit);
			
			MDFReuseUnit propagatedReuseUnit = MDFReuseUnitUtility.getPropagatedReuseUnit(reuseUnit);
			if(propagatedReuseUnit != null) {
				relevantReuseUnits.add(propagatedReuseUnit);
			}
			//Contains the complete core of the reuse unit and of its propagated reuse unit
			Set<MDFObject> coreAndBoundary = MDFReuseUnitUtility.fetchCompleteCoreIncludingSubtrees(relevantReuseUnits);
			
			// Roots come from both the own and the propagated core, but type targets are checked
			// only against the own deep core. A type held only by the propagated core counts as an
			// error.
			for(MDFObject current : coreAndBoundary) {
				if(current.mdfIsMDFContainerRoot()) {
					resultList.addAll(checkTypeRecursive(reuseUnit, coreAndBoundaryDeep, current));
				}
			}
		}
		return resultList;
	}
	
	/**
	 * Follows getType until it returns null, so the type chain must end. The chain continues past
	 * a missing type, so each later missing link is reported as well.
	 */
	private List<Pair<MDFObject, MDFObject>> checkTypeRecursive(MDFReuseUnit reuseUnit, Set<MDFObject> coreAndBoundaryDeep, MDFObject current){
		List<Pair<MDFObject, MDFObject>> resultList = new ArrayList<>();
		if(current != null) {
			MDFObject target = _structuredTypeOfCheckerFacade.get().getType(current, false); 
			if(target != null) {
				if(!coreAndBoundaryDeep.contains(target)) {
					resultList.add(new Pair<>(current, target));
				}
				//continue along the type chain
				resultList.addAll(checkTypeRecursive(reuseUnit, coreAndBoundaryDeep, target));
			}
		}
		return resultList;
	}
	
	
	public MDFReuseUnitSTOCheckerResult checkSTORootCoreOfReuseUnit(MDFReuseUnit reuseUnit) {
		MDFReuseUnitSTOCheckerResult result = new MDFReuseUnitSTOCheckerResult();
		if(reuseUnit != null) {
			Collection<MDFReuseUnit> allReuseUnits = MDFReuseUnitUtility.getCompleteReuseUnitHierarchy(reuseUnit);
			for(MDFReuseUnit currentReuseUnit : allReuseUnits) {
				checkSTORootCoreOfReuseUnitInternaly(currentReuseUnit, result);
			}
		}
		return result;
	}
	
	private void checkSTORootCoreOfReuseUnitInternaly(MDFReuseUnit reuseUnit, MDFReuseUnitSTOCheckerResult result) {
		if(reuseUnit != null) {
			Set<MDFObject> coreAndBoundaryDeep = MDFReuseUnitUtility.fetchCompleteCoreAndBoundary(reuseUnit);
			for(MDFObject coreObject : coreAndBoundaryDeep) {
				if(coreObject != null) {
					if(!checkComplexTypeSTOHierarchy(coreObject)) {
						if(STOUtility.hasSTOParent(coreObject)) {
							// The STO parent is reported as the error object. Objects with a
							// complex type on their chain, or without an STO parent, pass.
							result.addErrorObjects(reuseUnit, coreObject, coreObject.refImmediateComposite(), MDFReuseUnitSTOCheckerResult.ErrorType.ROOT_ERROR);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * True if the object itself or any type on its chain is a complex type.
	 */
	private boolean checkComplexTypeSTOHierarchy(MDFObject mdfObject) {
		MDFObject typeToCheck = mdfObject;
		while(typeToCheck != null) {
			if(MDFObjectUtil.isComplexType(typeToCheck)) {
				return true;
			}else {
				typeToCheck = _structuredTypeOfCheckerFacade.get().getType(typeToCheck, false);
			}
		}
		return false;
	}
	
	
	
}
