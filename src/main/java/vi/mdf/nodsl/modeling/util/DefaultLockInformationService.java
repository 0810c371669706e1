/*
 * Lock information service that reports no exclusive and no shared lock for any identifier.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.mdf.lock.ILockInformationService;

public class DefaultLockInformationService implements ILockInformationService {

	public boolean hasExclusiveLockByAnyUser(String xmiId) {

		return false;
	}

	public boolean hasSharedLockByAnyUser(String xmiId) {

		return false;
	}

}
