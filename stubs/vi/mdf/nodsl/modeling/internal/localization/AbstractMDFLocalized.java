package vi.mdf.nodsl.modeling.internal.localization;

/**
 * Stand-in for the host's type AbstractMDFLocalized.
 */
public interface AbstractMDFLocalized<T> {
}
