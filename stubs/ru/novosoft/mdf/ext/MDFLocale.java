package ru.novosoft.mdf.ext;

import java.util.Locale;

/**
 * Stand-in for the host's localization language of a model.
 */
@FunctionalInterface
public interface MDFLocale {

  /** The language of this locale; may be null. */
  Locale mdfGetLanguage();
}
