/*
 * Clones a reuse unit under the core and boundary integration owners that MDFReuseUnitUtility
 * finds for a given parent object, through one shared instance. Each public method looks up both
 * owners from the parent and passes them, with the unit to clone, to the nested helper, which
 * calls mdfCloneReuseUnit on that unit. The public methods differ in the clone environment and the
 * check-in flag they pass on.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.novosoft.mdf.ext.MDFReuseUnitCoreIntegrationOwner;
import ru.novosoft.mdf.impl.CloneEnvironment;

public class ReuseUnitCloneCreator {

	/**
	 * Helper that makes the actual mdfCloneReuseUnit calls; created once in the constructor and
	 * used by every public method.
	 */
	private ReuseUnitCloneCreatorWithIntegrationLogic _creatorWithIntegrationLogic;

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static ReuseUnitCloneCreator _instance = new ReuseUnitCloneCreator();

	// has to be private to guarantee that just one instance gets created
	private ReuseUnitCloneCreator() {
		_creatorWithIntegrationLogic = new ReuseUnitCloneCreatorWithIntegrationLogic();
	}

	public static ReuseUnitCloneCreator getInstance() {
		return _instance;
	}

	/**
	 * The clone environment comes from the outermost package of the unit being cloned, not of the
	 * parent, and verifyCheckedIn is passed through unchanged.
	 */
	public MDFReuseUnit cloneWithoutAnyExternalRealtion(MDFObject parentForReuse, MDFReuseUnit objectToReUse, boolean verifyCheckedIn) {
		MDFReuseUnitCoreIntegrationOwner coreIntegrationOwner = MDFReuseUnitUtility.getReuseUnitCoreIntegrationOwner(parentForReuse);
		MDFReuseUnitBoundaryIntegrationOwner boundaryIntegrationOwner = MDFReuseUnitUtility.getReuseUnitBoundaryIntegrationOwner(parentForReuse);

		CloneEnvironment reuseUnitCloneEnvironment = CloneEnvironment.reuse(objectToReUse.mdfGetOutermostPackage());
		// All three relation flags are cleared on the environment, so the clone is made with
		// neither cloned relations nor copied external relations, including those whose target
		// needs no lock.
		reuseUnitCloneEnvironment._cloneRelations = false;
		reuseUnitCloneEnvironment._copyExternalRelations = false;
		reuseUnitCloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = false;

		return _creatorWithIntegrationLogic.clone(objectToReUse, coreIntegrationOwner, boundaryIntegrationOwner, reuseUnitCloneEnvironment, verifyCheckedIn);
	}

	/**
	 * The caller's environment is used as given, and the check-in verification flag is always
	 * false on this path.
	 */
	public MDFReuseUnit clone(MDFObject parentForReuse, MDFReuseUnit objectToReUse, CloneEnvironment reuseUnitCloneEnvironment) {
		MDFReuseUnitCoreIntegrationOwner coreIntegrationOwner = MDFReuseUnitUtility.getReuseUnitCoreIntegrationOwner(parentForReuse);
		MDFReuseUnitBoundaryIntegrationOwner boundaryIntegrationOwner = MDFReuseUnitUtility.getReuseUnitBoundaryIntegrationOwner(parentForReuse);

		return _creatorWithIntegrationLogic.clone(objectToReUse, coreIntegrationOwner, boundaryIntegrationOwner, reuseUnitCloneEnvironment, false);
	}

	/**
	 * Uses the helper overload without an environment, so the environment is left to
	 * mdfCloneReuseUnit.
	 */
	public MDFReuseUnit clone(MDFObject parentForReuse, MDFReuseUnit objectToReUse, boolean verifyCheckedIn) {
		MDFReuseUnitCoreIntegrationOwner coreIntegrationOwner = MDFReuseUnitUtility.getReuseUnitCoreIntegrationOwner(parentForReuse);
		MDFReuseUnitBoundaryIntegrationOwner boundaryIntegrationOwner = MDFReuseUnitUtility.getReuseUnitBoundaryIntegrationOwner(parentForReuse);

		return _creatorWithIntegrationLogic.clone(objectToReUse, coreIntegrationOwner, boundaryIntegrationOwner, verifyCheckedIn);
	}

	static class ReuseUnitCloneCreatorWithIntegrationLogic {

		public MDFReuseUnit clone(
			MDFReuseUnit toReuse, MDFReuseUnitCoreIntegrationOwner coreIntegrationOwner,
			MDFReuseUnitBoundaryIntegrationOwner boundaryIntegrationOwner, boolean verifyCheckedIn) {
			// The fourth argument is fixed to true for every call through this overload.
			return toReuse.mdfCloneReuseUnit(
				coreIntegrationOwner, boundaryIntegrationOwner, verifyCheckedIn, true);
		}

		public MDFReuseUnit clone(
			MDFReuseUnit toReuse, MDFReuseUnitCoreIntegrationOwner coreIntegrationOwner,
			MDFReuseUnitBoundaryIntegrationOwner boundaryIntegrationOwner, CloneEnvironment reuseUnitCloneEnvironment, boolean verifyCheckedIn) {
			return toReuse
				.mdfCloneReuseUnit(coreIntegrationOwner, boundaryIntegrationOwner, reuseUnitCloneEnvironment, verifyCheckedIn);
		}
	}

}
