package vi.mdf.nodsl.modeling.internal.serialization;

/**
 * Stand-in for the host's default check of the model information at the start of a serialized
 * model (passed to IInternalMDFOutermostPackage.readModel).
 */
public class DefaultSerializedModelInfoChecker {
}
