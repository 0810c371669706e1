package vi.mdf.nodsl.modeling.util.transfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jmi.model.MofClass;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFTag;

import vi.mdf.nodsl.modeling.util.modification.ModifiableUtils;

/**
 * The GModelMoveAction determinates, if it is permitted to move the selected
 * element.
 */
public class GModelMoveAction {
	/**
	 * key to look for in the tag definition.
	 */
	public final static String MOVEABLE = "moveable"; //$NON-NLS-1$

	/**
	 * Static, so shared by all callers. It is true by default, so a move needs a "moveable" tag
	 * set to "true" unless the parent's tag grants it.
	 */
	private static boolean _pessimistic = true;

	/**
	 * allows the moving of a collection of MDFObjects.
	 *
	 * @param mdfObjectsToMove
	 *            the MDFObjects to check.
	 * @return true, if the collection can be moved. False otherwise.
	 */
	public static boolean isMoveable(Collection<? extends RefObject> mdfObjectsToMove) {
		// An empty collection counts as moveable.
		for (Iterator<? extends RefObject> iterator = mdfObjectsToMove.iterator(); iterator
				.hasNext();) {
			RefObject object = iterator.next();
			if (!isMoveable(object))
				return false;
		}

		return true;
	}

	/**
	 * return a Move Transfer object, which can be used for actually doing the
	 * move operation. This is a variant, that accepts a list of objects.
	 *
	 * @param mdfObjectsToMove List of selected mdf object for moving.
	 * @return a move operation, or null if moving is not possible
	 */
	public static GMoveTransfer createModelMove(Collection<? extends RefObject> mdfObjectsToMove) {
		if (!isMoveable(mdfObjectsToMove)) {
			return null;
		}

		GMoveTransfer moveTransfer = new GMoveTransfer(new ArrayList<>(mdfObjectsToMove));
		return moveTransfer;
	}

	/**
	 * allows the moveing of a single MDFObject.
	 *
	 * @param object the MDFObject to check.
	 * @return true, if the Object can be moved. False otherwise.
	 */
	public static boolean isMoveable(RefObject object) {
		if (object.refIsRemoved()
				|| !ModifiableUtils.isAccessGranted(object)) {
			return false;
		}

		// A lock held only by the current user is fine. A shared or exclusive lock held by any
		// other user blocks the move.
		if(object.refIsSharedLockedByOtherUser() || (object.refIsLockedByAnyUser() && !object.refIsLockedByCurrentUser()))
			return false;

		// The cast requires an MDFObject. The parent's editability is checked before any tag is
		// read.
		MDFObject refImmediateComposite = ((MDFObject) object).refImmediateComposite();
		if(!ModifiableUtils.isEditableVersionIfLocked(refImmediateComposite)) {
			return false;
		}

		// This tag on the parent's metaclass grants the move unless it holds a value other than "true".
		final MofClass metaClass = (MofClass) refImmediateComposite.refMetaObject();
		List<Tag> tags = metaClass.getTag();
		for (Iterator iterator = tags.iterator(); iterator.hasNext();) {
			Tag tag = (Tag) iterator.next();
			if (MDFTag.CHILDREN_ALWAYS_MOVEABLE.getTagName().equals(tag.getTagId())) {
				if (tag.getValues().isEmpty() || Boolean.parseBoolean(String.valueOf(tag.getValues().get(0)))) {
					return true;
				}
			}
		}
		boolean moveable = false;
		if (_pessimistic) {
			moveable = GModelEditor.isPessimisticAction(object, MOVEABLE);
		} else {
			moveable = GModelEditor.isOptimisticAction(object, MOVEABLE);
		}

		if (!moveable) {
			moveable = GModelEditor.isParentChildrenAlwaysMoveable((MDFObject) object);
		}

		return moveable;
	}

	/**
	 * allows a pessimistic validation of the move.
	 *
	 * @return true, if the validation is set to pessimistic. Default is true.
	 *
	 */
	public static boolean isPessimistic() {
		return _pessimistic;
	}

	/**
	 * sets the validation to pessimistic.
	 *
	 * @param thePessimisticStatus
	 *            true, if the validation is pessimistic, otherwise the
	 *            validation is set to optimistic.
	 */
	public static void setPessimistic(boolean thePessimisticStatus) {
		_pessimistic = thePessimisticStatus;
	}
}
