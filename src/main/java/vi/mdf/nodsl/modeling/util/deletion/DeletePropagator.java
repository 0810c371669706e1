/*
 * Collects every model object that has to be deleted together with a given object, using a work
 * stack and a result set that the caller supplies and that this class fills. Each object pushed is
 * added to that set first, so the set also marks objects as already seen. Each popped object is
 * evaluated in two steps. First, its relations are scanned with authority management disabled, and
 * objects that lose a required value are pushed. Then every custom propagator may add more
 * objects. Objects without write access stop the run with a DeletionPropagationFailedException.
 */
package vi.mdf.nodsl.modeling.util.deletion;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.NullProgressMonitor;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

@SuppressWarnings("restriction")
public final class DeletePropagator {

	/**
	 * Shared with the caller and returned as is, so earlier contents count as already scheduled.
	 */
	private final Set<MDFObject> _objectsToDelete;
	private Deque<RefObject> _stack = new ArrayDeque<>();
	private Set<IDeletionPropagator> _deletionPropagators;

	public DeletePropagator(Set<IDeletionPropagator> deletionPropagators, Set<MDFObject> toDelete) {
		_deletionPropagators = deletionPropagators;
		_objectsToDelete = toDelete;
	}

	/**
	 * A null or already removed object leaves the set unchanged. Otherwise the loop runs until no
	 * pushed object is left, so objects found by either step are evaluated in turn.
	 */
	public Set<MDFObject> getPropagatedObjectsToDelete(MDFObject objectToDelete, boolean isDeleteInContext) {
		if (null != objectToDelete && !objectToDelete.mdfIsRemoved()) {
			if (!objectToDelete.hasWriteAccess()) {
				throw new DeletionPropagationFailedException(objectToDelete);
			}
			pushToStack(objectToDelete);
			while (!_stack.isEmpty()) {
				// Pops the next object; the custom propagators then see that same object as
				// current.
				MDFObject current = evaluatePropagation(objectToDelete);
				executeCustomPropagators(current, objectToDelete, isDeleteInContext);
			}
		}
		return _objectsToDelete;
	}

	private MDFObject evaluatePropagation(MDFObject objectToDelete) {
		MDFObject current = (MDFObject) _stack.pop();
		IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) current.mdfGetOutermostPackage();
		Set<MDFReference> objectReferences = processInvisibleObjects(objectToDelete, current, outermostPackage);
		for (MDFReference reference : objectReferences) {
			// References whose isToTargetIsComposite flag is set never trigger propagation here.
			if (reference.getRelationInfo().isToTargetIsComposite()) {
				continue;
			}
			MDFRelationInfo oppositeRelation = reference.getRelationInfo().getOppositeRelationInfo();
			int lower = oppositeRelation.getLowerBound();
			// A lower bound of 0 lets the opposite end become empty, so nothing needs deleting.
			if (lower > 0) {
				evaluateReference(reference, objectToDelete, lower, oppositeRelation.getUpperBound());
			}
		}
		return current;
	}

	private void evaluateReference(MDFReference relationElements, MDFObject objectToDelete, int lower, int upper) {
		String oppositeRoleName = relationElements.getRelationInfo().getOppositeRoleName();
		for (MDFObject element : relationElements) {
			// Skipping scheduled objects stops cycles, because each pushed object is already in
			// the set.
			if (_objectsToDelete.contains(element)) {
				continue;
			}
			// An upper bound of -1 means unbounded. For a single-valued opposite end, removing the
			// value always breaks the bound, so the element is pushed directly.
			if (upper == -1 || upper > 1) {
				if (isElementToDelete(element, oppositeRoleName, lower, _objectsToDelete)) {
					checkAccess(objectToDelete, element);
					pushToStack(element);
				}
			} else {
				checkAccess(objectToDelete, element);
				pushToStack(element);
			}
		}
	}

	/**
	 * Passes when the element is writable or when the root object is among its parents.
	 */
	private static void checkAccess(MDFObject objectToDelete, MDFObject element) {
		Set<MDFObject> allParents = MDFObjectUtil.getAllParents(element);
		if ((!element.hasWriteAccess()) && !allParents.contains(objectToDelete)) {
			throw new DeletionPropagationFailedException(element);
		}
	}

	/**
	 * Propagators run in the set's iteration order, and each result item is checked for write
	 * access before it is pushed.
	 */
	private void executeCustomPropagators(MDFObject current, MDFObject objectToDelete, boolean isDeleteInContext) {
		for (IDeletionPropagator deletionPropagator : _deletionPropagators) {
			Set<MDFObject> propagateDeletion = deletionPropagator.propagateDeletion(current, objectToDelete, isDeleteInContext,
					new NullProgressMonitor());
			for (MDFObject mdfObject : propagateDeletion) {
				if (_objectsToDelete.contains(mdfObject)) {
					continue;
				}
				if (!mdfObject.hasWriteAccess()) {
					throw new DeletionPropagationFailedException(mdfObject);
				}
				pushToStack(mdfObject);
			}
		}
	}

	@SneakyThrows
	private Set<MDFReference> processInvisibleObjects(MDFObject objectToDelete, MDFObject current, IInternalMDFOutermostPackage outermostPackage) {
		Set<MDFReference> referencesResult = new LinkedHashSet<>();
		// Disabling authority management lets objects that would otherwise be hidden show up too;
		// try-with-resources turns it back on.
		try (MDFAutoCloseable authDisabled = outermostPackage.execWithAuthorityManagementDisabled()) {
			for (MDFReference reference : current.mdfReferences(MDFReferenceIteratorKind.ALL)) {
				MDFRelationInfo relationInfo = reference.getRelationInfo();
				// Objects on relations with isToSourceIsComposite set are pushed without a bound
				// check and are not returned for evaluation.
				if (relationInfo.isToSourceIsComposite()) {
					for (MDFObject object : reference) {
						pushToStack(object);
					}
				} else {
					referencesResult.add(reference);
				}
			}
		} catch (GIllegalModelAccessException accessFailure) {
			// An access failure is reported against the root object, not against the current one.
			throw new DeletionPropagationFailedException(accessFailure, objectToDelete);
		} catch (RuntimeException e) {
			throw new RuntimeException("Exception caught where no exception should occur", e);
		}
		return referencesResult;
	}

	/**
	 * The argument must be both an MDFObject and a RefObject, or one of the casts throws.
	 */
	private void pushToStack(Object reference) {
		_objectsToDelete.add(((MDFObject) reference));
		_stack.push(((RefObject) reference));
	}

	/**
	 * @return <code>false</code> if the given element could be deleted without cutting the lower bound
	 * of the given role name <code>rolename</code>,<br>
	 * <code>true</code> otherwise.
	 */
	@SneakyThrows
	private static boolean isElementToDelete(MDFObject refObj, String rolename, int lowerMultiplicty, Set<MDFObject> objectsToDelete) {
		if (refObj.mdfIsRemoved()) {
			return false;
		}
		try (MDFAutoCloseable authDisabled = ((IInternalMDFOutermostPackage) refObj.mdfGetOutermostPackage()).execWithAuthorityManagementDisabled()) {
			int totalOfElement = 0;
			// The role value may be a collection or a single object; any other value, such as
			// null, counts as zero.
			Object objects = refObj.mdfGetValue(rolename);
			if (objects instanceof Collection<?>) {
				Collection<?> listOfObjects = (Collection<?>) objects;
				for (Object item : listOfObjects) {
					MDFObject element = (MDFObject) item;
					if (objectsToDelete.contains(element)) {
						continue;
					}
					totalOfElement++;
				}
			} else if ((objects instanceof MDFObject)) {
				MDFObject element = (MDFObject) objects;
				if (objectsToDelete.contains(element)) {
				} else {
					totalOfElement++;
				}
			}
			// Example: lower bound 1, role holding A and B. If only A is scheduled, the count is 1
			// and the element stays; if both are scheduled, the count is 0 < 1 and the element is
			// deleted.
			return totalOfElement < lowerMultiplicty;
		}

	}
}
