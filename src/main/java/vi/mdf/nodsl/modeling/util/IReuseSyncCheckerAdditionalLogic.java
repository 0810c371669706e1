package vi.mdf.nodsl.modeling.util;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Hooks for extra rules during reuse sync checks. Every method defaults to false, so an
 * implementation overrides only the checks it needs. With no overrides, no relation is forced
 * inconsistent and no state difference is excused.
 */
public interface IReuseSyncCheckerAdditionalLogic {
	/**
	 * Compares the type relationship between two object instances in every package and model part.
	 *
	 * @param firstObject  a model object in new relation
	 * @param secondObject a  other model object in the new relation
	 * @return {@code true} if the instance type of the first object does not match the instance type of the
	 * second object and correspondingly the types of the reuse counterparts of the objects neither but their types
	 * do match each other
	 *
	 * <p>Otherwise {@code false}.
	 */
	default boolean forceInconsistentTypeInstanceRelation(MDFObject firstObject, MDFObject secondObject) {
		// The default forces no inconsistency, so type checks rely only on the regular comparison.
		return false;
	}


	/**
	 * Compares two core artifacts regarding their relationship with other asset type artifacts.
	 *
	 * @param coreArtifact1 the first element which defines the left side of the relation
	 * @param coreArtifact2 a second element must be a core artifact with same instance type as the firstAsset
	 * @return true if there is an inconsistency regarding compared relationships and <br>
	 * if both elements of the method call must be added to the list of inconsistent relations.
	 */
	default boolean forceInconsistentCoreArtifactRelation(MDFObject coreArtifact1, MDFObject coreArtifact2) {
		return false;
	}

	/**
	 * Compares two {@code AssetType} elements regarding exclusivity of each others.
	 *
	 * @param type1 the first element which defines the left side of the relation
	 * @param type2 a second element must have same type as the firstAsset
	 * @return true if there is an inconsistency regarding compared relationships and <br>
	 * if both elements of the method call must be added to the list of inconsistent relations.
	 */
	default boolean forceInconsistentAssetTypeRelation(MDFObject type1, MDFObject type2) {
		return false;
	}

	/**
	 * Check whether two artifacts under check should be excluded from the clean status result because
	 * they are in different states.
	 *
	 * @param artifact1 the first element in the new relation
	 * @param artifact2 the second element in the new relation
	 * @return {@code true} if those elements should be excluded,<br>
	 * {@code false} otherwise
	 */
	default boolean allowDifferentCheckInStates(MDFObject artifact1, MDFObject artifact2) {
		// Returning false keeps artifacts in differing check-in states counted against the clean
		// status.
		return false;
	}

}
