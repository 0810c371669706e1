/*
 * Holds the summarized core, boundary and hierarchy errors of one reuse unit behind read-only
 * views. Queries for an artifact's relevant artifact or reuse unit are all passed straight to the
 * calculator given at construction.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.utilities.Pair;

import java.util.Collection;
import java.util.Collections;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

public class MDFReuseUnitSummarization implements IMDFReuseUnitSummarization {

	private final MDFReuseUnit _reuseUnit;
	private final Collection<MDFObject> _summarizedCore;
	private final Collection<MDFObject> _summarizedBoundary;
	private final Collection<MDFReuseUnitHierarchyError> _hierachyErrors;
	
	private final MDFRelevantArtifactAndReuseUnitCalculator _relevantArtifactAndReuseUnitCalculator;
	
	public MDFReuseUnitSummarization(MDFReuseUnit reuseUnit, Collection<MDFObject> core, Collection<MDFObject> boundary, Collection<MDFReuseUnitHierarchyError> hierachyErrors, MDFRelevantArtifactAndReuseUnitCalculator calculator) {
		_reuseUnit = reuseUnit;
		_relevantArtifactAndReuseUnitCalculator = calculator;
		// The views wrap the passed collections without copying, so later changes to them by the
		// caller show through; a null collection fails here with a NullPointerException.
		_summarizedCore = Collections.unmodifiableCollection(core);
		_summarizedBoundary = Collections.unmodifiableCollection(boundary);
		_hierachyErrors = Collections.unmodifiableCollection(hierachyErrors);
	}
	
	
	@Override
	public MDFReuseUnit getSummarizedReuseUnit() {
		return _reuseUnit;
	}

	@Override
	public Collection<MDFObject> getSummarizedCore() {
		return _summarizedCore;
	}

	@Override
	public Collection<MDFObject> getSummarizedBoundary() {
		return _summarizedBoundary;
	}

	@Override
	public Collection<MDFReuseUnitHierarchyError> getHierarchyErrors() {
		return _hierachyErrors;
	}

	@Override
	public boolean isOk() {
		// Only the hierarchy errors decide the status: a summary with an empty core or boundary
		// still reports OK.
		return _hierachyErrors.isEmpty();
	}

	@Override
	public Pair<MDFObject, MDFReuseUnit> getRelevantArtifactAndReuseUnit(MDFObject artifactToUnintegrate) {
		return _relevantArtifactAndReuseUnitCalculator.getRelevantArtifactAndReuseUnit(artifactToUnintegrate);
	}


	@Override
	public MDFReuseUnit getRelevantReuseUnit(MDFObject artifact) {
		return _relevantArtifactAndReuseUnitCalculator.getRelevantReuseUnit(artifact);
	}


	@Override
	public MDFObject getRelevantArtifact(MDFObject artifactToUnintegrate) {
		return _relevantArtifactAndReuseUnitCalculator.getRelevantArtifact(artifactToUnintegrate);
	}

}
