package vi.mdf.nodsl.modeling.datatypes;

import java.util.Objects;

/**
 * Stand-in for the host's attribute value type referring to a model artefact by its reference ID
 * (see {@link ModelArtefactReferenceID}). A value class; its string form is the referenced ID.
 */
public final class ModelArtefactReference implements IMDFPrimitiveType {

  private final String _referencedID;

  private ModelArtefactReference(String referencedID) {
    _referencedID = referencedID;
  }

  /** The reference read from its string form; null for a null string. */
  public static ModelArtefactReference getModelArtefactReference(String referencedID) {
    return referencedID == null ? null : new ModelArtefactReference(referencedID);
  }

  public String getReferencedID() {
    return _referencedID;
  }

  @Override
  public String convertToString() {
    return _referencedID;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ModelArtefactReference
        && Objects.equals(_referencedID, ((ModelArtefactReference) obj)._referencedID);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(_referencedID);
  }

  @Override
  public String toString() {
    return _referencedID;
  }
}
