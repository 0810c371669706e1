/*
 * Value object that ties a reuse unit to an optional affected artifact and an optional error
 * object found by a consistency check. Equality and hash code use all three references, so equal
 * findings can be detected in lists and sets, and toString prints one line with its UUID for each
 * field that is present.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import java.util.Objects;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

public class ReuseUnitConsistencyError {
	private final MDFReuseUnit _reuseUnit;
	private final MDFObject _artifact;
	private final MDFObject _errorObject;

	public ReuseUnitConsistencyError(MDFReuseUnit reuseUnit, MDFObject artifact, MDFObject errorObject) {
		_reuseUnit = reuseUnit;
		_artifact = artifact;
		_errorObject = errorObject;
	}

	public MDFReuseUnit getReuseUnit() {
		return _reuseUnit;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal errors land in the same
		// bucket; null artifact or error object is allowed.
		return Objects.hash(_artifact, _errorObject, _reuseUnit);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
		// plain instance.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ReuseUnitConsistencyError other = (ReuseUnitConsistencyError) obj;
		if (Objects.equals(_artifact, other._artifact) && Objects.equals(_errorObject, other._errorObject) && Objects.equals(_reuseUnit, other._reuseUnit)) {
			return true;
		}
		return false;
	}

	public MDFObject getArtifact() {
		return _artifact;
	}

	public MDFObject getErrorObject() {
		return _errorObject;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Reuse Unit: ");
		// The reuse unit is dereferenced without a null check, so it must be non-null; only the
		// artifact and error object are optional.
		stringBuilder.append(_reuseUnit + " - " + _reuseUnit.getUUID() + "\n");
		if (_artifact != null) {
			stringBuilder.append("Affected Artifact: ");
			stringBuilder.append(_artifact + " - " + _artifact.getUUID() + "\n");
		}
		if (_errorObject != null) {
			stringBuilder.append("Error Object: ");
			stringBuilder.append(_errorObject + " - " + _errorObject.getUUID() + "\n");
		}

		return stringBuilder.toString();
	}


}
