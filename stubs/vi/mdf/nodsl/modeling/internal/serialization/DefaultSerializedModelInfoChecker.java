package vi.mdf.nodsl.modeling.internal.serialization;

/**
 * Stand-in for the host's class DefaultSerializedModelInfoChecker.
 */
public class DefaultSerializedModelInfoChecker {
}
