/*
 * Builds one reuse-unit unintegrator from the service with the excluded units, queues the single
 * artifact against each reuse unit, and runs the unintegration with forced reuse. The returned
 * status is then remapped. A failure with a checked-out-artifacts result becomes an error with
 * this class's own message. Other failures keep the original status, and success becomes an OK
 * status; all three carry the result list.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.mdf.reuseunit.IReuseUnitService;
import aquintos.mdf.reuseunit.IReuseUnitUnintegrator;
import aquintos.mdf.reuseunit.UnintegrationResult;
import aquintos.mdf.reuseunit.UnintegrationResultState;
import aquintos.utilities.status.ResultStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.status.nodsl.base.IResultStatus;

/**
 * Strategy for unintegrating current artifacts from foreign reuse units.
 */
public class ForeignReuseUnitUnintegrationStrategy implements IUnintegrationStrategy
{
	public static final String UNINTEGRATION_ERROR =
			Messages.getString("ForeignReuseUnitUnintegrationStrategy.unintegrationError.message"); //$NON-NLS-1$

	private final IReuseUnitService _reuseUnitService;
	private final MDFObject _artefact;
	private final Collection<MDFReuseUnit> _reuseUnits;
	private final Set<MDFReuseUnit> _excludedReuseUnits;

	public ForeignReuseUnitUnintegrationStrategy(IReuseUnitService reuseUnitService, MDFObject artefact,
			Collection<MDFReuseUnit> reuseUnits, Set<MDFReuseUnit> excludedReuseUnits)
	{
		this._reuseUnitService = reuseUnitService;
		this._artefact = artefact;
		this._reuseUnits = reuseUnits;
		// A null exclusion set is replaced by an empty set, so the service never receives null
		// from this class.
		this._excludedReuseUnits = excludedReuseUnits != null ? excludedReuseUnits : Collections.emptySet();
	}

	@Override
	public IResultStatus<List<UnintegrationResult>> unintegrate()
	{
		IReuseUnitUnintegrator unintegrator = _reuseUnitService.createReuseUnitUnintegration(_excludedReuseUnits);
		for(MDFReuseUnit reuseUnit : _reuseUnits)
		{
			unintegrator.enqueue(_artefact, reuseUnit);
		}
		IResultStatus<List<UnintegrationResult>> resultStatus = unintegrator.executeUnintegrationWithForcedReuse();

		List<UnintegrationResult> unintegrationResults = resultStatus.getResult();
		if(!resultStatus.isOK())
		{
			for(UnintegrationResult currentUnintegrationResult : unintegrationResults)
			{
				if(UnintegrationResultState.ERROR_CHECKED_OUT_ARTIFACTS == currentUnintegrationResult
						.getUnintegrationResultState())
				{
					// The first checked-out-artifacts result ends the scan, and its message
					// replaces the unintegrator's own status message.
					return ResultStatus.createErrorWithResult(UNINTEGRATION_ERROR, unintegrationResults);
				}
			}

			// Other failures keep the unintegrator's status and attach its results unchanged.
			return new ResultStatus<>(resultStatus, unintegrationResults);
		}
		return ResultStatus.createOK(unintegrationResults);
	}
}
