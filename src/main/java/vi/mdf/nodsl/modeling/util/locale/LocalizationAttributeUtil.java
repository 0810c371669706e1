package vi.mdf.nodsl.modeling.util.locale;

import com.elredor.generalStore.utilities.localization.MDFLocalizationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ru.novosoft.mdf.ext.IMDFLocalizationSupport;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFLocale;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedString;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

/**
 * This class provides several utility methods handling the MDF Localization module in MDF.
 *
 */
public class LocalizationAttributeUtil {

  /**
   * The separator between the attributeName and the language/locale string.
   */
  private final static String LOCALIZATION_ATTRIBUTE_SEPERATOR = "_";

  /**
   * Marker Symbol which indicates that the current attribute/value pair belongs to this language.
   */
  public static final String PRIMARY_LOCALE_MARKER_SYMBOL = "\u2070";

  /**
   * Returns all {@link MDFAttributeInfo} that are localized, based on the meta type of the given
   * {@link MDFObject}.
   *
   * The Arrays will be sorted based on the getClassTypeName() into alphabetical order (A-Z). If any one attribute is
   * unable to return classTypeName (getClassTypeName() == null) then the sort is not executed.
   *
   * @param mdfObject the Object to get all localized attributes from
   * @return all localized {@link MDFAttributeInfo} of the given MDFObject
   */
  public static Collection<MDFAttributeInfo> getLocalizedAttributesOfArtefact(MDFObject mdfObject) {

    List<MDFAttributeInfo> localizedAttributes = new ArrayList<>();

    // Localization is asked per attribute of the object's meta class, so the result depends only
    // on the type, not on the values.
    MDFAttributeInfo[] mdfGetAttributeInfos = mdfObject.mdfGetClass().mdfGetAttributeInfos();
    for (MDFAttributeInfo mdfAttributeInfo : mdfGetAttributeInfos) {
      if (isAttributeLocalized(mdfObject, mdfAttributeInfo)) {
        // the current attribute is localized - add to list
        localizedAttributes.add(mdfAttributeInfo);
      }
    }

    // Comparator.comparing would throw on a null key, so a single null leaves the whole list in
    // meta class order.
    if (localizedAttributes.stream().anyMatch(a -> a.getClassTypeName() == null)) {
      // Some MDFAttributeInfo returns getClassTypeName() == null, do not sort.
      return localizedAttributes;
    }

    // Deterministic order of the attribute entries -> use alphabetical order.
    localizedAttributes.sort(Comparator.comparing(MDFFeatureInfo::getClassTypeName));

    // List.sort is stable, so attributes with equal class type names keep their meta class order.
    return localizedAttributes;
  }

  /**
   * Returns <tt>true</tt> if the given attribute is localized, else <tt>false</tt>.
   *
   * @param attribute - {@link MDFAttributeInfo} of the attribute.
   * @param mdfObject - {@link MDFObject} to test.
   * @return <tt>true</tt> if the given attribute is localized, else <tt>false</tt>.
   */
  public static boolean isAttributeLocalized(MDFObject mdfObject, MDFAttributeInfo attribute) {

    // The object must be attached to an outermost package that has localization support. This
    // overload passes the MDF class, while the MDFClass overload passes the instance interface
    // class.
    MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
    IMDFLocalizationSupport localizationSupport = outermostPackage.getLocalizationSupport();

    return localizationSupport.isLocalizable(mdfObject.mdfGetClass(), attribute);
  }

  /**
   * Returns <tt>true</tt> if the given attribute of the MDFClass is localized, else <tt>false</tt>.
   *
   * @param mdfClass the MDFClass the attribute is in
   * @param mdfFeatureInfo the attribute to check
   * @return <tt>true</tt> if the given attribute is localized, else <tt>false</tt>
   */
  public static boolean isAttributeLocalized(MDFClass<?> mdfClass, MDFFeatureInfo mdfFeatureInfo) {

    // Features that are not attributes are never reported as localized.
    if (mdfFeatureInfo instanceof MDFAttributeInfo) {
      MDFOutermostPackage outermostPackage = mdfClass.mdfGetOutermostPackage();
      IMDFLocalizationSupport localizationSupport = outermostPackage.getLocalizationSupport();
      return
          localizationSupport.isLocalizable(mdfClass.mdfGetInstanceInterfaceClass(), (MDFAttributeInfo) mdfFeatureInfo);
    }

    return false;
  }

  /**
   * Returns <tt>true</tt> if the given attribute is localized, else <tt>false</tt>.
   *
   * @param attributeValue - {@link MDFObject} to test.
   * @param attributeName - name of the attribute to play with.
   * @return <tt>true</tt> if the given attribute is localized, else <tt>false</tt>.
   */
  public static boolean isAttributeLocalized(MDFObject attributeValue, String attributeName) {

    // Unlike the other overloads, null arguments and unknown attribute names are tolerated and
    // give false.
    if (attributeName != null && attributeValue != null && attributeValue.mdfGetClass() != null) {
      MDFFeatureInfo feature = attributeValue.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(attributeName);
      if (feature instanceof MDFAttributeInfo) {
        return isAttributeLocalized(attributeValue, (MDFAttributeInfo) feature);
      }
    }

    return false;
  }

  /**
   * Removes the Language information (given by {@link MDFLocale#mdfGetLanguage()}). By default the language
   * information is stored with the following format (after a localized attributeName): "_" + LanguageTag of Language
   *
   * @param attributeString The localized attributeName String
   * @param locale The locale that only contains the langauge information (does <b>not</b> need to contain context
   * information!)
   * @return A String of the attributeName with removed language information
   */
  public static String removeLanguageTagFromString(String attributeString, MDFLocale locale) {

    if (locale != null && locale.mdfGetLanguage() != null) {
      // toLanguageTag joins parts with "-", e.g. "en-US", so the "_" separator stays distinct from
      // the tag.
      String language = locale.mdfGetLanguage().toLanguageTag();
      String standardLanguageAttachString = LOCALIZATION_ATTRIBUTE_SEPERATOR + language;
      // Removes only a trailing occurrence. With tag "de", "name_de" becomes "name" and
      // "name_de_de" becomes "name_de".
      if (attributeString.endsWith(standardLanguageAttachString)) {
        return attributeString.substring(0, attributeString.length() - standardLanguageAttachString.length());
      }
      return attributeString;
    } else {
      // No Langauge information -> return original string
      return attributeString;
    }

  }

  /**
   * Adds the Language information (given by {@link MDFLocale#mdfGetLanguage()}). By default the language
   * information is stored with the following format (after a localized attributeName): "_" + LanguageTag of Language.
   *
   *
   * It does not validate the input and gives no extra checks.
   *
   * @param attributeName The attributeName is the part of the localized attributeName where this should get attached to
   * information from. use {@link LocalizationAttributeUtil#removeLanguageTagFromString(String, MDFLocale)} to remove
   * the part from a already attached attributeName.
   * @param locale The locale that only contains the language information (does <b>not</b> need to contain context
   * information!) that should be added to attributeName. This will be normally a locale that is registered as an
   * Context
   *
   * @return a localized attributeName only consisting of the attributeName and the language tag seperated by
   * "_": "attributeName_languageTag".
   */
  public static String addLanguageTagFromString(String attributeName, MDFLocale locale) {
    if (locale != null && locale.mdfGetLanguage() != null) {
      // Only the language of the MDFLocale is used; any context it carries is ignored.
      return addLanguageTagFromString(attributeName, locale.mdfGetLanguage());
    } else {
      // No Langauge information -> return original string
      return attributeName;
    }

  }

  /**
   * Adds the Language information. By default the language information is stored with the following format (after a
   * localized attributeName): "_" + LanguageTag of Language
   *
   * It does not validate the input and gives no extra checks.
   *
   * @param attributeName The attributeName is the part of the localized attributeName where this should get attached to
   * information from. use {@link LocalizationAttributeUtil#removeLanguageTagFromString(String, MDFLocale)} to remove
   * the part from a already attached attributeName.
   * @param locale The locale that only contains the language information that should be added to attributeName. This
   * will be normally a locale that is registered as an Context
   * @return a localized attributeName only consisting of the attributeName and the language tag seperated by
   * "_": "attributeName_languageTag".
   */
  public static String addLanguageTagFromString(String attributeName, Locale locale) {
    if (locale != null) {
      // Example: "desc" with Locale.US gives "desc_en-US".
      return attributeName + LOCALIZATION_ATTRIBUTE_SEPERATOR + locale.toLanguageTag();
    } else {
      // No Langauge information -> return original string
      return attributeName;
    }

  }

  /**
   * Checks if the {@link MDFAttributeInfo} attribute in the {@link MDFObject} is relevant for the SVN. Only values which
   * are {@link IMDFLocalizedString} and localized are taken into account.
   *
   * @param mdfObject The {@link MDFObject} to question.
   * @param attributeName The {@link MDFAttributeInfo} in String type to check.
   * @return <tt>true</tt> if the {@link MDFAttributeInfo} is localized else <tt>false</tt>.
   */
  public static boolean isAttributeSVNReleavant(MDFObject mdfObject, String attributeName) {

    if (mdfObject != null) {
      try {
        // An IllegalArgumentException from the lookup or from reading the value is treated as not
        // relevant.
        MDFAttributeInfo mdfAttributeInfo = mdfObject.mdfGetClass().mdfGetAttributeInfo(attributeName);
        boolean svnRelevantPossible = isSVNReleavantPossibleOnAttribute(mdfObject, mdfAttributeInfo);
        // A non-null object that is not an InternalMDFObject throws ClassCastException here, which
        // is not caught.
        InternalMDFObject internalMDFObject = (InternalMDFObject) mdfObject;
        Object mdfGetValue = internalMDFObject.mdfGetValueObject(mdfAttributeInfo);
        // Both conditions are required: the attribute must allow relevance, and its current value
        // must be an IMDFLocalizedString. A null value gives false.
        if (svnRelevantPossible && mdfGetValue instanceof IMDFLocalizedString) {
          return true;
        }
      } catch (IllegalArgumentException e) {
        return false;
      }
    }

    return false;
  }

  /**
   * Checks if the given SVN relevant state for that particular object and its attribute should be considered.
   *
   * @param mdfObject The {@link MDFObject}.
   * @param attributeInfo The {@link MDFAttributeInfo} which correspond to the attribute.
   * @return <tt>true</tt> if it is allowed to check further on the SVN relavance else <tt>false</tt>
   */
  public static boolean isSVNReleavantPossibleOnAttribute(MDFObject mdfObject, MDFAttributeInfo attributeInfo) {

    // A null object or attribute is never relevant.
    if (mdfObject != null && attributeInfo != null) {
      return MDFLocalizationUtil.isSVNRelevant(mdfObject, attributeInfo.getName());
    }

    return false;
  }

  /**
   * Gets the available Localization {@link Locale}s. It is the {@link Locale} of the {@link MDFLocale} exposed in the
   * {@link IMDFLocalizationSupport}.
   *
   * @param mdfObject The {@link MDFObject} object.
   * @return {@link List} of {@link Locale}.
   */
  public static Collection<Locale> getAllLocalizationLanguages(MDFObject mdfObject) {

    IMDFLocalizationSupport localizationSupport =
        mdfObject.mdfGetOutermostPackage().getLocalizationSupport();
    // Gives one entry per available MDFLocale, in the same order. Duplicates are kept when two
    // locales share a language, and a null language is added as is.
    Collection<MDFLocale> availableLocales = localizationSupport.getAvailableLocales();
    List<Locale> locales = new ArrayList<>();
    availableLocales.forEach(localizationLanguage -> locales.add(localizationLanguage.mdfGetLanguage()));
    return locales;
  }

  /**
   * Returns if the value is default calculated or not.
   *
   * @param mdfObject The {@link MDFObject} to question.
   * @param attributeInfo The {@link MDFAttributeInfo} to check.
   * @param oldestLocale The {@link Locale} of the attribute value to check.
   * @return <tt>true</tt> if the default marker is active and a default value exists.
   */
  public static boolean isDefaultCalculatedMarkerActive(MDFObject mdfObject, MDFAttributeInfo attributeInfo,
      Locale oldestLocale) {
    // Objects that are not InternalMDFObject always give false.
    boolean defaultCalculatedState = false;
    if (mdfObject instanceof InternalMDFObject) {
      InternalMDFObject internalMDFObject = (InternalMDFObject) mdfObject;
      // The marker alone is not enough: a non-null default value for the same attribute and locale
      // must also exist.
      defaultCalculatedState = internalMDFObject.mdfGetMarkerAttributeValue(
          "DefaultMarker", attributeInfo, oldestLocale);

      Object defaultValue = ((IInternalMDFOutermostPackage) internalMDFObject.mdfGetOutermostPackage())
          .getDefaultValue(internalMDFObject, attributeInfo, oldestLocale);

      // if there exists a default value and the default marker is active then the value is actually default.
      if (defaultCalculatedState && defaultValue != null) {
        return true;
      }
    }

    return false;
  }
}
