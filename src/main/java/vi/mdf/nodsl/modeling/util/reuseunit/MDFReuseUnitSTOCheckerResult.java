/*
 * Collects the findings of the STO checker. Each addErrorObjects call appends one
 * InformationHolder and marks the result as failed, so isOK stays true only while no error has
 * been added. getErrors hands out a read-only view of the same list, so it also shows errors added
 * later. InformationHolder is a value object whose equality and hash use all four fields.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ru.novosoft.mdf.ext.MDFObject;

public class MDFReuseUnitSTOCheckerResult {
	
	public enum ErrorType {
		TYPE_ERROR, ROOT_ERROR;
	}
	
	/**
	 * Starts true so that an empty result reports OK; nothing sets it back once an error is added.
	 */
	private boolean _status = true;
	private final List<InformationHolder> _errors = new ArrayList<>();
	
	/**
	 * The third argument becomes the holder's error object: the checker passes the missing type
	 * target for TYPE_ERROR and the artifact's immediate composite for ROOT_ERROR.
	 */
	public void addErrorObjects(MDFObject asset, MDFObject artifact, MDFObject missingType, ErrorType errorType) {
		_status = false;
		_errors.add(new InformationHolder(asset, artifact, missingType, errorType));
	}
	
	public boolean isOK() {
		return _status;
	}
	
	public List<InformationHolder> getErrors() {
		return Collections.unmodifiableList(_errors);
	}
	
	public static class InformationHolder {
		private final MDFObject _asset;
		private final MDFObject _artifact;
		private final MDFObject _errorObject;
		private final ErrorType _type;
		
		public InformationHolder(MDFObject asset, MDFObject artifact, MDFObject errorObject, ErrorType type) {
			_asset = asset;
			_artifact = artifact;
			_errorObject = errorObject;
			_type = type;
		}

		public MDFObject getAsset() {
			return _asset;
		}

		public MDFObject getArtifact() {
			return _artifact;
		}
		
		public MDFObject getErrorObject() {
			return _errorObject;
		}
		
		public ErrorType getErrorType() {
			return _type;
		}

		@Override
		public String toString() {
			return "InformationHolder [_asset=" + _asset + ", _artifact=" + _artifact + ", _errorObject=" + _errorObject + ", _type=" + _type + "]";
		}

		@Override
		public boolean equals(Object obj) {
			if(obj == this) {
				return true;
			}
			if(obj == null) {
				return false;
			}
			// Comparing exact classes rather than using instanceof means an instance of a subclass
			// never equals a plain InformationHolder.
			if(this.getClass() == obj.getClass()) {
				InformationHolder toCompareWith = (InformationHolder) obj;
				boolean assetEqual = isFieldEqual(_asset, toCompareWith.getAsset());
				boolean artefactEqual = isFieldEqual(_artifact, toCompareWith.getArtifact());
				boolean errorObjectEqual = isFieldEqual(_errorObject, toCompareWith.getErrorObject());
				boolean typeEqual = isFieldEqual(_type, toCompareWith.getErrorType());
				if(assetEqual && artefactEqual
						&& errorObjectEqual && typeEqual) {
					return true;
				}else {
					return false;
				}
			}else {
				return false;
			}
		}

		/**
		 * Two nulls count as equal, and null against non-null as unequal, so holders with missing
		 * fields still compare consistently with the Objects.hash based hashCode.
		 */
		private static boolean isFieldEqual(Object field1, Object field2) {
			if(field1 != null) {
				return field1.equals(field2);
			}else if(field2 == null) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(_asset, _artifact, _errorObject, _type);
		}
		
	}
}
