/*
 * Tests whether a model artefact reference points at a given id by comparing its referenced id
 * with Objects.equals.
 */
package vi.mdf.nodsl.modeling.util;

import java.util.Objects;

import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReference;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReferenceID;

public class ModelArtifactReferenceUtil {

    public static boolean equals(ModelArtefactReference reference, ModelArtefactReferenceID referenceId) {
    	// A null id object or a null inner id throws IllegalArgumentException, while a null
    	// reference only yields false in the String overload.
    	if (referenceId == null || referenceId.getID() == null) {
			throw new IllegalArgumentException("referenceId must not be null");
		} else {
			return equals(reference, referenceId.getID());
		}
    }

    public static boolean equals(ModelArtefactReference reference, String referenceId) {
        if (referenceId == null) {
            throw new IllegalArgumentException("referenceId must not be null");
        }
        if (reference == null) {
            return false;
        } else {
            return Objects.equals(reference.getReferencedID(), referenceId);
        }
    }

}
