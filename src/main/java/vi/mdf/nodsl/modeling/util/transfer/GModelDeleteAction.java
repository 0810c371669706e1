package vi.mdf.nodsl.modeling.util.transfer;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jmi.model.AssociationEnd;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * This class determines, if it is possible to delete an mdfObject
 */
public class GModelDeleteAction {
	private static final String DOT = "."; //$NON-NLS-1$
	private static final String DELETEABLE = "deleteable"; //$NON-NLS-1$
	/**
	 * Static, so shared by all callers. It is false by default, so deletion is allowed unless a
	 * "deleteable" tag forbids it.
	 */
	private static boolean _pessimistic = false;

	/**
	 * allows the deletion of a Collection of MDFObjects.
	 *
	 * @param mdfObjectsToCopy the MDFObjects to check.
	 * @return true, if the collection can be deleted. False otherwise.
	 */
	public static boolean isDeleteable(List mdfObjectsToCopy) {
		// An empty list counts as deleteable. The check stops at the first object that is not.
		for (final Iterator iter = mdfObjectsToCopy.iterator(); iter.hasNext();) {
			final MDFObject object = (MDFObject) iter.next();
			if (!isDeleteable(object))
				return false;
		}

		return true;
	}

	/**
	 * allows the deletion of a single MDFObject.
	 *
	 * @param mdfObject the MDFObject to check.
	 * @return true, if the Object can be deleted. False otherwise.
	 */
	public static boolean isDeleteable(MDFObject mdfObject) {
		// An object that may not change is never deleteable, whatever its tags say.
		if(!mdfObject.refIsAllowedToChange())
			return false;

		if (_pessimistic) {
			return GModelEditor.isPessimisticAction(mdfObject, DELETEABLE);
		}
		else
			return GModelEditor.isOptimisticAction(mdfObject, DELETEABLE);
	}

	/**
	 * Allow a pessimistic validation of the deletion.
	 *
	 * @return true, if the validation is set to pessimistic. Default is false.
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

	/**
	 * Entries are never removed, so an end found once stays cached for the rest of the run.
	 */
	private static Map<String, AssociationEnd> _fullRoleName2AssociationEnd = new HashMap<>();

	/**
	 * returns the AssociationEnd defined by the role name and the MDFObject. Results are cached
	 * by the full role name.
	 *
	 * @param fullRoleName the dot separated full role name of the AssociationEnd; the part after
	 *            the last dot is used as the role name.
	 * @param mdf the MDFObject, which may connected via the role name with it's children.
	 * @return the AssociationEnd of an MDFObject, which is defined by the role name.
	 */
	public static AssociationEnd getAssociationEnd(String fullRoleName,
			MDFObject mdf) {
		// The key is the full role name alone, so only the first lookup for a name uses mdf. A
		// null end is stored but looked up again next time, because get cannot tell it apart from
		// a miss.
		AssociationEnd ae = _fullRoleName2AssociationEnd.get(fullRoleName);
		if(ae == null) {
			final int index = fullRoleName.lastIndexOf(DOT);
			// "a.b.role" gives "role". A name without a dot gives an index of -1, so the whole
			// name is used.
			final String rolename = fullRoleName.substring(index + 1);
			ae = MDFObjectUtil.getAssociationEnd(mdf, rolename);
			_fullRoleName2AssociationEnd.put(fullRoleName, ae);
		}
		return ae;
	}
}
