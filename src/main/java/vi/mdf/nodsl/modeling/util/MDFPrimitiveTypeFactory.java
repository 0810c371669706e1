/*
 * Builds a primitive-type value from its string form and picks the constructor or factory by the
 * feature type.
 */
package vi.mdf.nodsl.modeling.util;

import com.elredor.generalStore.model.MDFRuntimeException;

import vi.mdf.nodsl.modeling.datatypes.CommitUUID;
import vi.mdf.nodsl.modeling.datatypes.IMDFPrimitiveType;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReference;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReferenceID;

/**
 * Factory for primitive types.
 */
public class MDFPrimitiveTypeFactory {

	public static IMDFPrimitiveType fromString(final Class<?> featureType, final String attributeValue) {
		IMDFPrimitiveType result = null;

		// Types are matched by identity, so a subclass of these types does not match and reaches
		// the exception branch.
		if (featureType == CommitUUID.class) {
			result = new CommitUUID(attributeValue);
		} else if (featureType == ModelArtefactReferenceID.class) {
			result = new ModelArtefactReferenceID(attributeValue);
		} else if (featureType == ModelArtefactReference.class) {
			// This type is obtained through its static factory instead of a constructor.
			result = ModelArtefactReference.getModelArtefactReference(attributeValue);
		} else {
			throw new MDFRuntimeException("Unknown primitive type found: " + featureType); //$NON-NLS-1$
		}

		return result;
	}

}
