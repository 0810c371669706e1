package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitUtility;

/**
 * Contains information about the elements that have been added to or removed from reuse unit after change.
 * 
 * 
 */
public class AddedRemovedReuseUnitArtifacts {

	private final Set<MDFObject> _addedBoundaryArtifacts;
	private final Set<MDFObject> _removedBoundaryArtifacts;
	private final Set<MDFObject> _addedCoreArtifacts;
	private final Set<MDFObject> _removedCoreArtifacts;
	private final MDFReuseUnit _targetReuseUnit;
	private final Set<MDFObject> _allNewArtifacts;

	/**
	 * The sets are stored and later returned as given, without copying.
	 */
	private AddedRemovedReuseUnitArtifacts(final MDFReuseUnit targetReuseUnit,
			final Set<MDFObject> addedBoundaryArtifacts, final Set<MDFObject> removedBoundaryArtifacts,
			final Set<MDFObject> addedCoreArtifacts, final Set<MDFObject> removedCoreArtifacts,
			final Set<MDFObject> allNewArtifacts) {
		_targetReuseUnit = targetReuseUnit;
		_addedBoundaryArtifacts = addedBoundaryArtifacts;
		_removedBoundaryArtifacts = removedBoundaryArtifacts;
		_addedCoreArtifacts = addedCoreArtifacts;
		_removedCoreArtifacts = removedCoreArtifacts;
		_allNewArtifacts = allNewArtifacts;
	}

	/**
	 * Builds and returns a new instance of this class.
	 * 
	 * @param targetReuseUnit      the reuse unit
	 * @param oldBoundaryXMIIDs    the boundary elements in the old reuse unit
	 *                             (before the change)
	 * @param oldCoreXMIIDs        the core elements in the old reuse unit (before
	 *                             the change)
	 * @return The newly created instance.
	 */
	public static AddedRemovedReuseUnitArtifacts build(final MDFReuseUnit targetReuseUnit,
			final Set<String> oldBoundaryXMIIDs, final Set<String> oldCoreXMIIDs) {
		// The new sets are read from the reuse unit's current state. The old sets come from the
		// caller, captured before the change.
		final Set<String> newBoundaryXMIIDs = MDFReuseUnitUtility.fetchCompleteBoundary(targetReuseUnit).stream()
				.map(o -> o.mdfGetXMIID()).collect(Collectors.toSet());
		final Set<String> newCoreXMIIDs = MDFReuseUnitUtility.fetchCompleteCore(targetReuseUnit).stream()
				.map(o -> o.mdfGetXMIID()).collect(Collectors.toSet());
		final MDFOutermostPackage outermostPackage = targetReuseUnit.mdfGetOutermostPackage();
		// Set difference, for example old {a,b} and new {b,c} give added {c} and removed {a}.
		final Set<MDFObject> addedBoundaryArtifacts = getRemainingArtifacts(newBoundaryXMIIDs, oldBoundaryXMIIDs,
				outermostPackage);
		final Set<MDFObject> addedCoreArtifacts = getRemainingArtifacts(newCoreXMIIDs, oldCoreXMIIDs,
				outermostPackage);
		// Removed artifacts appear only if they still resolve in the model; deleted ones drop out.
		final Set<MDFObject> removedBoundaryArtifacts = getRemainingArtifacts(oldBoundaryXMIIDs, newBoundaryXMIIDs,
				outermostPackage);
		final Set<MDFObject> removedCoreArtifacts = getRemainingArtifacts(oldCoreXMIIDs, newCoreXMIIDs,
				outermostPackage);

		// all artifacts
		final Set<String> allOldXMIIDs = new HashSet<>(oldBoundaryXMIIDs);
		allOldXMIIDs.addAll(oldCoreXMIIDs);

		final Set<String> allNewXMIIDs = new HashSet<>(newBoundaryXMIIDs);
		allNewXMIIDs.addAll(newCoreXMIIDs);
		final Set<MDFObject> allNewArtifacts = getRemainingArtifacts(allNewXMIIDs, allOldXMIIDs, outermostPackage);
		return new AddedRemovedReuseUnitArtifacts(targetReuseUnit, addedBoundaryArtifacts, removedBoundaryArtifacts,
				addedCoreArtifacts, removedCoreArtifacts, allNewArtifacts);
	}

	private static Set<MDFObject> getRemainingArtifacts(final Set<String> baseCollection,
			final Set<String> toRemoveCollection, final MDFOutermostPackage outermostPackage) {
		final Set<String> resultXMIIDSet = new HashSet<>(baseCollection);
		resultXMIIDSet.removeAll(toRemoveCollection);
		final Set<MDFObject> resultSet = new HashSet<>();
		for (final String currentXMIID : resultXMIIDSet) {
			final MDFObject mdfObject = outermostPackage.getElementByXmiId(currentXMIID);
			// the object may have been deleted
			if (mdfObject != null) {
				resultSet.add(mdfObject);
			}
		}
		return resultSet;
	}

	/**
	 * Returns the set of objects that have been newly added to the boundary of the
	 * reuse unit during the transformation.
	 * 
	 * @return
	 */
	public Set<MDFObject> getAddedBoundaryArtifacts() {
		return _addedBoundaryArtifacts;
	}

	/**
	 * Returns the set of objects that have been removed from the boundary of the
	 * reuse unit during the transformation.
	 * 
	 * @return
	 */
	public Set<MDFObject> getRemovedBoundaryArtifacts() {
		return _removedBoundaryArtifacts;
	}

	/**
	 * Returns the set of objects that have been newly added to the core of the
	 * reuse unit during the transformation.
	 * 
	 * @return
	 */
	public Set<MDFObject> getAddedCoreArtifacts() {
		return _addedCoreArtifacts;
	}

	/**
	 * Returns the set of objects that have been removed from the core of the reuse
	 * unit during the transformation.
	 * 
	 * @return
	 */
	public Set<MDFObject> getRemovedCoreArtifacts() {
		return _removedCoreArtifacts;
	}

	/**
	 * Returns the reuse unit that was changed during the transformation.
	 * 
	 * @return
	 */
	public MDFReuseUnit getTargetReuseUnit() {
		return _targetReuseUnit;
	}

	public Set<MDFObject> getAllNewArtifacts() {
		return _allNewArtifacts;
	}
}
