package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps track of the xmi ids of the artifacts which are added or changed
 * during a replace operation.
 *
 */
public class ReplacedArtifacts {

	/**
	 * The two sets are independent: adding to one never adds to the other. An added object that
	 * should also count as changed or added must be put into both sets.
	 */
	private Set<String> _addedObjects = new HashSet<String>();
	private Set<String> _changedOrAddedObjects = new HashSet<String>();

	/**
	 * Returns a set with all added objects.
	 *
	 * @return set with all added objects represented by xmi ids
	 */
	public Set<String> getAddedObjects() {
		// The live set is returned, not a copy, so changes made by callers affect this tracker.
		return this._addedObjects;
	}

	/***
	 * Returns a set with all changed or added objects.
	 *
	 * @return set with all changed or added objects represented by xmi ids
	 */
	public Set<String> getChangedOrAddedObjects() {
		return this._changedOrAddedObjects;
	}

	/**
	 * adds the xmi id for changed or added objects
	 *
	 * @param xmiid
	 *            the xmi id for the changed or added object
	 */
	public void addChangedOrAddedObject(final String xmiid) {
		this._changedOrAddedObjects.add(xmiid);
	}

	/**
	 * adds the xmi id for added objects
	 *
	 * @param xmiid
	 *            the xmi id for the added object
	 */
	public void addAddedObject(final String xmiid) {
		this._addedObjects.add(xmiid);
	}

	/**
	 * Indicates if the provided xmi id is contained in the list changed or added
	 * objects
	 *
	 * @param xmiid
	 *            the xmi id which shall be checked
	 * @return {@code true} if the object was changed or added.
	 */
	public boolean containsChangedOrAddedObject(final String xmiid) {
		return this._changedOrAddedObjects.contains(xmiid);
	}

	/**
	 * Indicates if the provided xmi id is contained in the list added objects
	 *
	 * @param xmiid
	 *            the xmi id which shall be checked
	 * @return {@code true} if the object was added.
	 */
	public boolean containsAddedObject(final String xmiid) {
		return this._addedObjects.contains(xmiid);
	}

	/**
	 * clears the list of changed or added objects. The added objects are not
	 * affected.
	 */
	public void clearChangedOrAddedObjects() {
		// The old set is replaced rather than cleared. A set obtained earlier from
		// getChangedOrAddedObjects keeps its old contents and no longer reflects this tracker.
		this._changedOrAddedObjects = new HashSet<String>();
	}
}
