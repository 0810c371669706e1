package vi.mdf.nodsl.modeling.datatypes;

import java.util.Objects;

/**
 * Stand-in for the host's attribute value type holding the ID under which a model artefact can
 * be referenced (see {@link ModelArtefactReference}). A value class; its string form is the ID.
 */
public final class ModelArtefactReferenceID implements IMDFPrimitiveType {

  private final String _id;

  public ModelArtefactReferenceID(String id) {
    _id = id;
  }

  public String getID() {
    return _id;
  }

  @Override
  public String convertToString() {
    return _id;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ModelArtefactReferenceID
        && Objects.equals(_id, ((ModelArtefactReferenceID) obj)._id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(_id);
  }

  @Override
  public String toString() {
    return _id;
  }
}
