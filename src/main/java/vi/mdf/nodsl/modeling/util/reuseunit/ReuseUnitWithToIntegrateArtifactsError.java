/*
 * Holds, in final fields, one reuse unit together with the artifacts to integrate that were found
 * invalid for its core or boundary. It only returns what the constructor received.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

/**
 * A single invalid Core/Boundary error. Includes the ReuseUnit and the
 * ArtifactsToIntegrates which are invalid.
 */
public class ReuseUnitWithToIntegrateArtifactsError {

	private final MDFReuseUnit _reuseUnit;
	/**
	 * Stored as passed and not copied, so later changes to the caller's collection show through
	 * the getter.
	 */
	private final Collection<MDFObject> _artifactsToIntegrate;

	public ReuseUnitWithToIntegrateArtifactsError(MDFReuseUnit reuseUnit,
			Collection<MDFObject> artifactsToIntegrate) {
		_reuseUnit = reuseUnit;
		_artifactsToIntegrate = artifactsToIntegrate;
	}

	public Collection<MDFObject> getArtifactsToIntegrate() {
		return _artifactsToIntegrate;
	}

	public MDFReuseUnit getReuseUnit() {
		return _reuseUnit;
	}

}
