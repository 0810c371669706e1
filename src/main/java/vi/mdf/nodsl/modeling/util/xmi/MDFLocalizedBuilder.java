/*
 * Collects one string per locale and turns them into a localized model value. merge joins two
 * builders, passed as plain objects, into the first one; a value from the second wins for a locale
 * both contain. createLocalizedValue builds localized rich text when the feature type is
 * MDFRichText, converting each string through the outermost package's rich-text creator. Otherwise
 * it builds a localized string, taking the entry under the SVN locale placeholder key out and
 * applying it as the string's SVN locale.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedRichText;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedString;
import vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator;

public class MDFLocalizedBuilder
{
	private final Map<Locale, String> _localizations = new HashMap<>();


	public MDFLocalizedBuilder(final Locale theLocale, final String theLocalizedValue)
	{
		_localizations.put(theLocale, theLocalizedValue);
	}


	public static MDFLocalizedBuilder merge(final Object theFirstBuilder, final Object theSecondBuilder)
	{
		// The casts throw ClassCastException for anything that is not a builder; builder2 is left
		// as is, builder1 is changed and returned.
		MDFLocalizedBuilder builder1 = ((MDFLocalizedBuilder) theFirstBuilder);
		MDFLocalizedBuilder builder2 = ((MDFLocalizedBuilder) theSecondBuilder);
		builder1._localizations.putAll(builder2._localizations);
		return builder1;
	}


	public IMDFLocalized<?> createLocalizedValue(final MDFFeatureInfo featureInfo, final InternalMDFObject theMDFObject)
	{
		// At least one locale is always present after the constructor, so this fires only if
		// entries were removed, as the string branch below does.
		if (_localizations.isEmpty())
		{
			throw new IllegalStateException("no localized values added"); //$NON-NLS-1$
		}

		// The rich-text branch keeps the placeholder entry as an ordinary locale; only the string
		// branch removes it.
		if (featureInfo.getFeatureType() == MDFRichText.class)
		{
			final Map<Locale, MDFRichText> richTextLocalizations = new HashMap<>();
			final IMDFRichTextCreator mdfRichTextCreator = theMDFObject.mdfGetOutermostPackage().getMDFRichTextCreator();
			for (Map.Entry<Locale, String> entry : _localizations.entrySet())
			{
				richTextLocalizations.put(entry.getKey(), mdfRichTextCreator.convertExpressionToRichText(entry.getValue()));
			}
			return MDFLocalizedRichText.create(richTextLocalizations);
		}


		// remove changes the builder's own map, so a second call on the same builder no longer
		// sees the placeholder.
		final String svnLocale = _localizations.remove(AbstractMDFXMIWriter.SVN_LOCALE_PLACEHOLDER);
		final MDFLocalizedString localizedString = MDFLocalizedString.create(_localizations);
		if (svnLocale != null)
		{
			return localizedString.withSvnLocale(MDFObjectUtil.convertToLocale(svnLocale));
		}
		return localizedString;
	}
}
