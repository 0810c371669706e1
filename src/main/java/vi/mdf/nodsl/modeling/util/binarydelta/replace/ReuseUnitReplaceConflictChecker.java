package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.utilities.collections.MultiValueSetMap;
import aquintos.utilities.status.ResultStatus;

import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitUtility;
import vi.status.nodsl.base.IResultStatus;

public class ReuseUnitReplaceConflictChecker
{
	private final ReuseUnitReplaceConflictHandler _conflictHandler;

	public ReuseUnitReplaceConflictChecker(ReuseUnitReplaceConflictHandler conflictHandler)
	{
		_conflictHandler = conflictHandler;
	}

	/**
	 * @param tempReuseUnit the reuse unit read from delivery, which already lies in a temp GM
	 * @param targetReuseUnit the target GM Reuse Unit which is about to be replaced
	 * @return non-ok if handling the conflicts with other reuse units returned non-ok.
	 */
	public IResultStatus<ReuseUnitHelperUnintegrator.ReplaceUnintegrationResult> handleConflicts(MDFReuseUnit tempReuseUnit, MDFReuseUnit targetReuseUnit)
	{
		// A single checker serves both passes, so its version and locality caches are shared.
		ReuseUnitReplaceArtifactConflictChecker checker = new ReuseUnitReplaceArtifactConflictChecker(tempReuseUnit, targetReuseUnit);
		// Only core and boundary are iterated. Subtrees are walked inside the relation check.
		Set<MDFObject> targetCoreBoundary = MDFReuseUnitUtility.fetchCompleteCoreAndBoundary(targetReuseUnit);

		// handle changed versions of local contained reuse units of target instance
		for(MDFObject targetArtifact : targetCoreBoundary)
		{
			Set<MDFReuseUnit> conflictedReuseUnits = checker.getVersionConflictedReuseUnits(targetArtifact);
			IResultStatus<ReuseUnitHelperUnintegrator.ReplaceUnintegrationResult> resultStatus = handleConflictedReuseUnitsIfNecessary(targetArtifact, conflictedReuseUnits);
			if(!resultStatus.isOK())
			{
				return resultStatus;
			}
		}

		// handle changed relations of local contained reuse units of target instance
		for(MDFObject targetArtifact : targetCoreBoundary)
		{
			MultiValueSetMap<MDFObject, MDFReuseUnit> conflictedReuseUnits = checker.getRelationConflictedReuseUnits(targetArtifact);
			for (Map.Entry<MDFObject, Set<MDFReuseUnit>> entry : conflictedReuseUnits.entrySet()){
				MDFObject conflictedArtifact = entry.getKey();
				Set<MDFReuseUnit> reuseUnits = entry.getValue();
				IResultStatus<ReuseUnitHelperUnintegrator.ReplaceUnintegrationResult> resultStatus = handleConflictedReuseUnitsIfNecessary(conflictedArtifact, reuseUnits);
				if(!resultStatus.isOK())
				{
					return resultStatus;
				}
			}
		}

		return ResultStatus.createOK();
	}

    private IResultStatus<ReuseUnitHelperUnintegrator.ReplaceUnintegrationResult> handleConflictedReuseUnitsIfNecessary(
			MDFObject targetArtifact, Set<MDFReuseUnit> conflictedReuseUnits)
    {
        // An empty set never reaches the handler and counts as OK.
        if(!conflictedReuseUnits.isEmpty())
        {
            return _conflictHandler.handleConflictedReuseUnits(targetArtifact, conflictedReuseUnits);
        }
        return ResultStatus.createOK();
    }
}
