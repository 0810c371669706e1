package vi.mdf.nodsl.modeling.util.dynamicload;

import aquintos.mdf.IMDFModelAccess;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.authentication.nodsl.base.server.ILogin;

/**
 *
 * class to check if ramc is active for given ILogin or IMDFModelAccess
 *
 */
public class ModelCacheInfo {

	/**
	 * is the ramc property set in Login (simple NoDSL)
	 */
	public static boolean isRamcActive(MDFOutermostPackage outermost) {
		// A null package, a null model access or a null login all give false.
		if (outermost != null) {
			if (isRamcActive(outermost.getDB())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * is the ramc property set in Login (simple NoDSL)
	 */
	public static boolean isRamcActive(IMDFModelAccess<?, ?> db) {
		if (db != null) {
			if (isRamcActive(db.getLoginInfo())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * is the ramc property set in the given Login
	 */
	public static boolean isRamcActive(ILogin loginInfo) {
		if (loginInfo == null) {
			return false;
		}

		// "ramc" must hold a Boolean when set; any other type throws ClassCastException at the
		// cast. Absent or false gives false.
		Object customData = loginInfo.getCustomData("ramc");
		if (customData != null) {
			if ((Boolean) customData) {
				return true;
			}
		}

		return false;
	}

}
