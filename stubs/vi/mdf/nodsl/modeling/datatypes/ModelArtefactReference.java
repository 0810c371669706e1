package vi.mdf.nodsl.modeling.datatypes;

/**
 * Stand-in for the host's class ModelArtefactReference.
 */
public class ModelArtefactReference {
}
