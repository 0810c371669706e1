package vi.mdf.nodsl.modeling.datatypes;

/**
 * Stand-in for the host's class ModelArtefactReferenceID.
 */
public class ModelArtefactReferenceID {
}
