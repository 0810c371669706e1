package vi.mdf.nodsl.modeling.util;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.CloneEnvironment;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Clones an MDFObject by value excluding all associations, except for composite associations,
 * which is / should not be connected to any other model element.
 * It is a clone by value fashion in all aspects,
 * except for max one outgoing reference direction of the relations in the structure.<br>
 * <b>Note</b> It is typically useful for copy and paste operation to prevent unintended relations. 
 */
public final class MDFObjectIsolation {

	private boolean _deleteSource = false;

	/**
	 * Turns on deletion of the source after the copy is attached. The setting stays on for every
	 * later isolate call on this instance.
	 */
	public MDFObjectIsolation withSourceDeletion() {
		_deleteSource = true;
		return this;
	}

	/**
	 * Use only if the <code>String XMIID</code> constructor of it's class is within EJB class boundaries!
	 */
	public <T extends MDFObject> T isolate(final T sourceToIsolate,
			final MDFObject parentForIsolatedMDFObject, final MDFRelationInfo compositeRelation) {

		final T isolatedArtifact = isolateArtifact(sourceToIsolate);
		MDFObjectUtil.addChild(parentForIsolatedMDFObject, isolatedArtifact, compositeRelation);

		// Deletion runs only after the copy has taken over the source's external relations, so the
		// whole call acts as a move.
		if (_deleteSource) {
			sourceToIsolate.mdfDeleteInContext();
		}

		return isolatedArtifact;
	}

	@SuppressWarnings("unchecked")
	private static <T extends MDFObject> T isolateArtifact(final T source) {

		final CloneEnvironment cloneEnvironment = getConfiguredCloneEnvironment(source);
		final T isolatedArtifact = (T)source.mdfClone(cloneEnvironment).getClone();

		// The clone copies no external relations. Here each non-composite reference from a copied
		// object to an object outside the copied set is moved from the original to its clone, so
		// that target no longer points at the original.
		for (final Map.Entry<MDFObject, MDFObject> entry : cloneEnvironment._originalToClone.entrySet()) {

			final MDFObject original = entry.getKey();
			final MDFObject clone = entry.getValue();

			final Iterable<MDFReference> allReferences =
					original.mdfReferences(MDFReferenceIteratorKind.ALL_ASSOCIATIONS);

			for (final MDFReference reference : allReferences) {
				// Containment links in either direction are left as the clone made them.
				if (isComposite(reference)) {
					continue;
				}

				final Object referenceTarget = reference.getTarget();
				if (referenceTarget instanceof Collection) {
					moveToManyRelationIfExternal(cloneEnvironment, original, clone, reference,
							referenceTarget);
				} else if (referenceTarget instanceof MDFObject) {
					final MDFObject targetObject = (MDFObject)referenceTarget;
					moveRelationIfExternal(cloneEnvironment, original, clone, reference,
							targetObject);
				}
			}
		}

		return isolatedArtifact;

	}

	private static <T extends MDFObject> CloneEnvironment getConfiguredCloneEnvironment(final T source) {

		// Always reuse as this for sure lives in the same outermost
		final CloneEnvironment cloneEnvironment =
				CloneEnvironment.reuse(source.mdfGetOutermostPackage());
		// With all three flags off, the clone gets no external relations, and the loop in
		// isolateArtifact alone decides which relations move.
		cloneEnvironment._copyExternalRelations = false;
		cloneEnvironment._considerForceCopyContext = false;
		cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = false;

		return cloneEnvironment;
	}

	private static boolean isComposite(final MDFReference reference) {
		final MDFRelationInfo relationInfo = reference.getRelationInfo();
		if (relationInfo.isToTargetIsComposite() || relationInfo.isToSourceIsComposite()) {
			return true;
		}

		return false;
	}

	private static void moveToManyRelationIfExternal(final CloneEnvironment cloneEnvironment,
			final MDFObject original, final MDFObject clone, final MDFReference reference, final Object referenceTarget) {

		// Copy referenceTarget to allow that targets can be easily removed from the original collection
		final Set<?> targetObjects = new HashSet<>((Collection<?>)referenceTarget);
		for (final Object targetObject : targetObjects) {
			if (targetObject instanceof MDFObject) {
				moveRelationIfExternal(cloneEnvironment, original, clone, reference, (MDFObject)targetObject);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void moveRelationIfExternal(final CloneEnvironment cloneEnvironment,
			final MDFObject original, final MDFObject clone, final MDFReference reference,
			final MDFObject targetObject) {

		// Targets inside the copied set are skipped; only references leaving the set are moved.
		if (!isInternalRelation(cloneEnvironment, targetObject)) {
			final String oppositeRoleName = reference.getOppositeRoleName();
			// Dereference here, and not for clone, to regard that the existing reference may be a many.
			// For -1 cardinality, the clone of the current objects is not needed, but independent from this
			// the dereference at oppositeRoleName and reference at clone should be necessary,
			// to be sure for inverse relation consistency.
			targetObject.refDereferenceRefObject(oppositeRoleName, original);
			final Object value = targetObject.mdfGetValue(oppositeRoleName);
			// A many-valued opposite end gains the clone only once. A single-valued end is
			// overwritten with the clone.
			if (value instanceof Collection) {

				final Collection<Object> collection = (Collection<Object>)value;
				if (!collection.contains(clone)) {

					collection.add(clone);
				}
			} else {
				targetObject.mdfSetValue(oppositeRoleName, clone);
			}
		}
	}

	private static boolean isInternalRelation(final CloneEnvironment cloneEnvironment,
			final MDFObject targetObject) {

		return cloneEnvironment._originalToClone.containsKey(targetObject);
	}
}
