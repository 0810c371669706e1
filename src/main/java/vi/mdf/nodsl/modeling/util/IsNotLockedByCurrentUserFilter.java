package vi.mdf.nodsl.modeling.util;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Map;
import java.util.function.Predicate;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Passes only present objects that the current user holds no exclusive or shared lock on and that
 * are not new.
 */
public class IsNotLockedByCurrentUserFilter implements Predicate<MDFObject> {

	private final Map<String, ?> _ownExclusiveLockObjects;
	private final Map<String, ?> _ownSharedLockObjects;
	private final Predicate<String> _isNewObject;

	public IsNotLockedByCurrentUserFilter(final MDFOutermostPackage outermost) {

		// The lock maps and the new-object check are taken from the database once, here, and are
		// all keyed by XMIID.
		_ownExclusiveLockObjects = outermost.getDB().getOwnExclusiveLockObjects();
		_ownSharedLockObjects = outermost.getDB().getOwnSharedLockObjects();
		_isNewObject = outermost.getDB()::isNewObject;
	}

	/**
	 * Tests if provided {@link MDFObject} :
	 * <br> Is present <br> And Not owned Exclusively by current user <br> and Not owned Shared by current user <br>
	 * and Is Not a new object.
	 */
	@Override
	public boolean test(final MDFObject artifact) {
		return 	(MDFObjectUtil.isPresent(artifact)
				&& !_ownExclusiveLockObjects.containsKey(artifact.getXMIID())
				&& !_ownSharedLockObjects.containsKey(artifact.getXMIID())
				&& !_isNewObject.test(artifact.getXMIID())
				) ? true : false;
	}
}
