package vi.mdf.nodsl.modeling.internal.localization;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import ru.novosoft.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedRichText;

/**
 * Stand-in for the host's localized rich text value: an immutable map from locale to rich text.
 */
public class MDFLocalizedRichText extends AbstractMDFLocalized<MDFRichText>
    implements IMDFLocalizedRichText {

  private MDFLocalizedRichText(Map<Locale, MDFRichText> values) {
    super(values);
  }

  public static MDFLocalizedRichText create(Locale locale, MDFRichText value) {
    return new MDFLocalizedRichText(Collections.singletonMap(locale, value));
  }

  public static MDFLocalizedRichText create(Map<Locale, MDFRichText> values) {
    return new MDFLocalizedRichText(values);
  }

  /** A copy with the value of the given locale set. */
  public MDFLocalizedRichText plus(Locale locale, MDFRichText value) {
    return new MDFLocalizedRichText(valuesPlus(locale, value));
  }
}
