package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.utilities.string.StringUtil;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.core.runtime.Assert;

import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.uuid.ComposedUUIDParserMDF;

public class CheckoutBranchUtil
{

	public static final int BRANCH_ALREADY_EXISTS_STATUS_CODE = 90000;

	/**
	 * A new branch always starts at revision "0", whatever the old revision was.
	 */
	public static final MDFObject.IRevisionIncrementor NEW_BRANCH_REVISION_INCREMENTOR = oldRevision -> "0";

	/**
	 * Creates an incrementor that increments the revision of the object's UUID by one.
	 *
	 * @param mdfObject
	 */
	public static MDFObject.IRevisionIncrementor getDefaultRevisionIncrementor(MDFObject mdfObject)
	{
		// The revision is parsed once from the object's UUID, and the oldRevision argument is
		// ignored. For example, revision "4" yields "5". A UUID without a revision yields null,
		// and a non-numeric revision makes Long.parseLong throw.
		final ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
		final String revision = parsedUUID.getRevision();
		return oldRevision -> {
			if (StringUtil.isNullOrEmpty(revision)) 
			{
				return null;
			}
			Assert.isTrue(!parsedUUID.isRelativeRevision(), "Relative revisions must not occur during checkout.");
			return Long.toString(Long.parseLong(revision) + 1);
		};
	}


	public static void createBranch(String branchName, MDFObject mdfObject)
	{
		createBranchRaw(UUIDFactory.generateGUID(), branchName, NEW_BRANCH_REVISION_INCREMENTOR, mdfObject);
	}

	/**
	 * This method handles the creation of the branch in the given {@link MDFObject}.
	 * <p>
	 * In case of {@code null} branch id it is assumed that the object will be a revision
	 * of the original one, so the other reuses of the former version and their dependent
	 * children will be marked as 'is not newest revision'.
	 * <p>
	 * In any branch creation case ({@code branchId == null} or not) all contained objects will
	 * always be marked as newest revision, not recreated locally and checked out.
	 *
	 * @param branchId the branch id
	 * @param branchName the branch name
	 * @param incrementor the revision incrementor
	 * @param mdfObject
	 * @return the resulting all objects (marked as checked out) of this new branch
	 */
	public static Collection<MDFObject> createBranchRaw(String branchId, String branchName,
			MDFObject.IRevisionIncrementor incrementor, MDFObject mdfObject)
	{
		final IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage();

		// A null branchId means a new revision on the current branch, not a new branch.
		if (branchId == null) {
			final String versionID = mdfObject.mdfGetVersionID();
			// the other reuses of this version belong to the older revision
			Collection<MDFObject> reusedVersionObjectWithoutRevisionIncrementation = new HashSet<>(
					outermostPackage.getReusesByUUID(versionID));
			reusedVersionObjectWithoutRevisionIncrementation.remove(mdfObject);
			{
				IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = outermostPackage
						.getIgnoreCheckInStatesAndLocksResult();
				// The checkout reservation is recorded only when the package provides an ignore
				// result.
				if (ignoreCheckInStatesAndLocksResult != null)
					ignoreCheckInStatesAndLocksResult.addCheckoutReservation(versionID, mdfObject.getUUID());
			}
			// The object's existing branch UUID is kept, so only the revision changes.
			final String branchUUID = ComposedUUIDParserMDF.extractBranchUUID(mdfObject);
			boolean allowRelativeUuid = false;
			boolean setNewestRevisionStatus = false;
			mdfObject.mdfMorphToRevisionBranch(incrementor, branchUUID, allowRelativeUuid,
					setNewestRevisionStatus);

			Collection<MDFObject> allObjectOfOlderRevision = new HashSet<>();
			allObjectOfOlderRevision.addAll(reusedVersionObjectWithoutRevisionIncrementation);
			for (MDFObject reusedRootObject : reusedVersionObjectWithoutRevisionIncrementation) {
				allObjectOfOlderRevision.addAll(MDFObjectUtil.getDependentChildrenRecursivly(reusedRootObject));
			}
			// The other reuses and all their dependent children are marked as no longer the newest
			// revision.
			for (MDFObject objectOfOlderRevision : allObjectOfOlderRevision) {
				((GMDObject)objectOfOlderRevision).setNewestRevisionStatus(false);
			}
			
		} else {
			// The branch name is registered before the object is morphed onto the new branch.
			outermostPackage.addBranchUuid2Name(mdfObject, branchId, branchName);
			final boolean allowRelativeUuid = false;
			final boolean setNewestRevisionStatus = false;
			mdfObject.mdfMorphToRevisionBranch(incrementor, branchId, allowRelativeUuid,
					setNewestRevisionStatus);
		}

		// In both cases every object of the container is marked as newest, not recreated locally
		// and checked out, and these objects are returned.
		final Collection<MDFObject> contained = mdfObject.mdfGetMDFContainer().mdfGetContained();
		for (MDFObject containedObject : contained) {
			((GMDObject)containedObject).setNewestRevisionStatus(true);
			((GMDObject)containedObject).setRecreatedLocallyStatus(false);
			((GMDObject)containedObject).setCheckoutStatus(true);
		}

		return contained;
	}


}
