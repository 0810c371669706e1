package ru.novosoft.mdf.ext;

import java.util.Collection;

import ru.novosoft.mdf.impl.MDFAttributeInfo;

/**
 * Stand-in for the host's localization support of a model repository: the languages its
 * localized attributes are kept in.
 */
public interface IMDFLocalizationSupport {

  Collection<MDFLocale> getAvailableLocales();

  MDFLocale getPrimaryLocale();

  void setPrimaryLocale(MDFLocale primaryLocale);

  /** Whether the attribute of the metaclass is kept per language. */
  boolean isLocalizable(MDFClass<?> metaClass, MDFAttributeInfo attribute);

  /** Whether the attribute of the instances of the interface is kept per language. */
  boolean isLocalizable(Class<?> instanceInterface, MDFAttributeInfo attribute);
}
