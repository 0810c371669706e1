package vi.mdf.nodsl.modeling.internal;

/**
 * Stand-in for the host's type InternalMDFList.
 */
public interface InternalMDFList {
}
