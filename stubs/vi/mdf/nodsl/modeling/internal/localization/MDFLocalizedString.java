package vi.mdf.nodsl.modeling.internal.localization;

/**
 * Stand-in for the host's class MDFLocalizedString.
 */
public class MDFLocalizedString {
}
