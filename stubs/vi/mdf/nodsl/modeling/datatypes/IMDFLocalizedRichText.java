package vi.mdf.nodsl.modeling.datatypes;

import ru.novosoft.mdf.impl.MDFRichText;

/**
 * Stand-in for the host's localized rich text value.
 */
public interface IMDFLocalizedRichText extends IMDFLocalized<MDFRichText> {
}
