package vi.mdf.nodsl.modeling.datatypes;

/**
 * Stand-in for the host's primitive attribute value type with a string form (written to model
 * files and read back with MDFPrimitiveTypeFactory.fromString).
 */
public interface IMDFPrimitiveType {

  String convertToString();
}
