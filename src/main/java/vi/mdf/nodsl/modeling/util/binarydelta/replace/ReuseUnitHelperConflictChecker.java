package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.HashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitUtility;
import vi.mdf.nodsl.modeling.util.structuredtypeof.STOReplaceRestorationDelegate;

/**
 * This class is responsible for determining conflicting RequiresCheckin and
 * type objects with respect to a target reuse unit
 *
 */
public class ReuseUnitHelperConflictChecker {

	private final Set<MDFObject> _completeCoreAndBoundaryIncludingSubtrees;
	private final Set<MDFReuseUnit> _targetReuseUnitAndCompleteChildHierarchy;

	/**
	 * Constructor
	 *
	 * @param targetReuseUnit
	 *            the base target reuse unit
	 */
	public ReuseUnitHelperConflictChecker(final MDFReuseUnit targetReuseUnit) {
		// Both sets are computed once. Later changes to the reuse unit hierarchy are not reflected
		// in this checker.
		this._completeCoreAndBoundaryIncludingSubtrees = MDFReuseUnitUtility
				.fetchCompleteCoreAndBoundaryIncludingSubtrees(targetReuseUnit);
		this._targetReuseUnitAndCompleteChildHierarchy = MDFReuseUnitUtility
				.getCompleteReuseUnitHierarchy(targetReuseUnit);
	}


	/**
	 * Find the conflict artefacts by the provided {@link MDFObject}
	 *
	 * @param reuseUnitArtifactCandidate
	 *            the artifact to check
	 * @return the conflicting artefacts
	 */
	public Set<MDFObject> conflictArtefacts(final MDFObject reuseUnitArtifactCandidate) {
		final Set<MDFObject> conflictArtefacts = new HashSet<>();
		final Set<MDFObject> instances = MDFObjectUtil.getInstancesOfRUAggregationAndTypeObjects(reuseUnitArtifactCandidate);
		for (final MDFObject requiresCheckinAndTypeObject : instances) {
			// An instance outside both the core/boundary and the reuse unit hierarchy is a
			// conflict.
			if (!this._completeCoreAndBoundaryIncludingSubtrees.contains(requiresCheckinAndTypeObject)
					&& !this._targetReuseUnitAndCompleteChildHierarchy.contains(requiresCheckinAndTypeObject)) {
				conflictArtefacts.add(requiresCheckinAndTypeObject);
			} else if (STOReplaceRestorationDelegate.isSTOType(reuseUnitArtifactCandidate)) {
				if (!STOReplaceRestorationDelegate.isSTORepairAvailable(reuseUnitArtifactCandidate)) {
					conflictArtefacts.add(reuseUnitArtifactCandidate);
				}
			}
		}
		return conflictArtefacts;
	}

}
