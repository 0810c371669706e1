package vi.mdf.nodsl.modeling.internal.extension;

/**
 * Stand-in for the host's class DefaultMDFExtension.
 */
public class DefaultMDFExtension {
}
