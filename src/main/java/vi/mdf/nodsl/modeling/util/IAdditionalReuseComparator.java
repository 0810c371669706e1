package vi.mdf.nodsl.modeling.util;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * The additional comparator checks specific artifacts during the
 * additional Reuse Revision operation.
 *
 */
public interface IAdditionalReuseComparator {
	/**
	 * This decides if the provided {@code artifact} is allowed to
	 * check by this implementation.
	 *
	 * @param artifact the element to be compared
	 * @return {@code true} if the provided {@code artifact}
	 * should visit. Otherwise {@code false} is returned.
	 */
	boolean isRelevant(MDFObject artifact);

	/**
	 * This compare the specific artifact between a baseline and a clone.
	 * In addition this should check if the baseline artifact tree has the same structure than
	 * the clone artifact tree. The new artifacts and deleted artifacts will be added to <param>inconsistentInformation</param>!
	 *
	 * @param baselineArtifact  specific artifact in the baseline
	 * @param artifactInSys     specific artifact in the system
	 * @param artifactInModel   specific artifact in the model
	 * @param artifactCloneTree specific artifact in the clonetree
	 * @param inconsistentInformation  the information object which include the information about
	 * deleted and new elements in the baseline that was found during the comparison.
	 */
	void compare(MDFObject baselineArtifact, MDFObject artifactInSys, MDFObject artifactInModel,
			MDFObject artifactCloneTree, ReuseInconsistentInformation inconsistentInformation);
}
