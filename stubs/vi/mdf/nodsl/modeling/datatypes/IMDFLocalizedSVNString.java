package vi.mdf.nodsl.modeling.datatypes;

import java.util.Locale;

/**
 * Stand-in for the host's localized string whose value in one locale (the SVN locale) is the
 * one kept under version control.
 */
public interface IMDFLocalizedSVNString extends IMDFLocalizedString {

  Locale getSvnLocale();
}
