package com.elredor.generalStore.utilities.localization;

import java.util.Locale;
import java.util.Objects;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedSVNString;

public class MDFLocalizationUtil
{

	/**
	 * Private constructor
	 */
	private MDFLocalizationUtil()
	{
	}

	/**
	 * Checks if an attribute value is relevant for the svn check.
	 * 
	 * @param mdfObject
	 * @param feature
	 * 
	 * @return true, if attribute is relevant in svn or false otherwise
	 */
	public static boolean isSVNRelevant(MDFObject mdfObject, String feature)
	{
		// mdfObject must not be null. Objects.equals lets a null feature match when the object
		// reports no name or context-name feature.
		if(Objects.equals(feature, mdfObject.mdfGetFeatureOfNameAttribute()) || 
				Objects.equals(feature, mdfObject.mdfGetFeatureOfContextNameAttribute()) || 
				"nameUniquenessSuffix".equals(feature))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks if an attribute value has the same locale as the one given as parameter.
	 * 
	 * @param attributeValue
	 * @param toCompare
	 * 
	 * @return true, if the svn locale of the given attribute value equals the given locale.
	 * 
	 */
	public static boolean isSVNLocale(Object attributeValue, Locale toCompare)
	{
		if(attributeValue instanceof IMDFLocalizedSVNString)
		{
			Locale svnLocale = ((IMDFLocalizedSVNString) attributeValue).getSvnLocale();
			// A null toCompare matches only when the SVN locale is also null.
			return Objects.equals(toCompare, svnLocale);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Gets the svn locale for IMDFLocalized object if it is an type of IMDFLocalizedSVNString.
	 * 
	 * @param localizedString
	 * 
	 * @return svn locale or null if the object is not an instance of IMDFLocalizedSVNString
	 */
	public static Locale getSVNLocale(IMDFLocalized<?> localizedString)
	{
		// A null argument or a non-SVN localized value yields null.
		if(localizedString instanceof IMDFLocalizedSVNString)
		{
			return ((IMDFLocalizedSVNString) localizedString).getSvnLocale();
		}
		else
		{
			return null;
		}
	}
}
