package vi.mdf.nodsl.modeling.util.transfer;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.MofClass;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFTag;

/**
 * The GModelEditor determinates, if it is permitted to move, copy or connect an element to an target.
 */
public class GModelEditor {
	private static final String TRUE = "true"; //$NON-NLS-1$
	private static final String FALSE = "false"; //$NON-NLS-1$

	/**
	 * checks if an action is permitted optimistically (e.g. to move). The
	 * action is checked against the TagDefinition of the MDFObject. The action
	 * is allowed, if it is not contained in the Tag Definition or the Value is
	 * not false.
	 *
	 * @param theObject
	 *            the object to perform the action on.
	 * @param theAction
	 *            the action (e.g., copyIfRemote) to perform
	 * @return true, if the action is permitted. False otherwise.
	 */
	public static boolean isOptimisticAction(RefObject theObject, String theAction) {
		// Tags come from the metaclass, so the result holds for every instance of that class. The
		// first matching tag that has values decides, and matching tags without values are
		// skipped. Only a first value equal to "false" forbids the action; no matching tag permits
		// it.
		final Collection<Tag> tags = getTagsOnObject(theObject);
		for (final Tag currentTag : tags) {
			if (currentTag.getTagId().equals(theAction)) {
				if (!currentTag.getValues().isEmpty()) {
					if (currentTag.getValues().get(0).equals(FALSE))
						return false;
					return true;
				}
			}
		}

		return true;
	}

	/**
	 * checks if an action is permitted pessimistically (e.g. to move). The
	 * action is checked against the TagDefinition of the MDFObject. The action
	 * is allowed, if it is contained in the Tag Definition and the Value is
	 * true.
	 *
	 * @param theObject
	 *            the object to perform the action on.
	 * @param theAction
	 *            the action (e.g., moveable) to perform
	 *
	 * @return true, if the action is permitted. False otherwise.
	 */
	public static boolean isPessimisticAction(RefObject theObject,
			String theAction) {
		// Stricter counterpart of isOptimisticAction: only a first value equal to "true" permits
		// the action. A missing tag or any other value forbids it.
		final Collection<Tag> tags = getTagsOnObject(theObject);
		for (final Tag currentTag : tags) {
			if (currentTag.getTagId().equals(theAction)) {
				if (!currentTag.getValues().isEmpty()) {
					if (currentTag.getValues().get(0).equals(TRUE))
						return true;
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * checks if the children can always be moved or copied(the root element),
	 * independent from the permissions of the root element. If this tag is set,
	 * this method returns true.
	 *
	 * @param theObject
	 *            the child element to move or copy.
	 * @return true, if an operation on the child is possible, false otherwise.
	 */
	public static boolean isParentChildrenAlwaysMoveable(MDFObject theObject) {
		// A top-level object with no composite is never covered by this tag, so the method returns
		// false for it.
		final MDFObject parent = (MDFObject) theObject.refImmediateComposite();
		// check, if I can move a child
		if (parent != null) {
			List<Tag> tagsOnObject = getTagsOnObject(parent);
			for (Tag tag : tagsOnObject) {
				if (MDFTag.CHILDREN_ALWAYS_MOVEABLE.getTagName().equals(tag.getTagId())){
					if (!tag.getValues().isEmpty()) {
						if (tag.getValues().get(0).equals(TRUE))
							return true;
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * returns the Tags defined on an Object.
	 *
	 * @param object the given object
	 * @return the list of Tags of the object.
	 */
	public static List<Tag> getTagsOnObject(RefObject object) {
		// Throws ClassCastException if the meta object is not a MofClass.
		final MofClass metaClass = (MofClass) object.refMetaObject();
		final List<Tag> tags = metaClass.getTag();
		return tags;
	}
}
