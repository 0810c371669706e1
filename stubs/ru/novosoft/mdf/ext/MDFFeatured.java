package ru.novosoft.mdf.ext;

import ru.novosoft.mdf.ext.event.MDFFeatureListener;

/**
 * Stand-in for the host's object with features (attributes and relations) that can be read,
 * written and observed.
 */
public interface MDFFeatured extends MDFBaseObject {

  void addMDFFeatureListener(MDFFeatureListener listener);

  void removeMDFFeatureListener(MDFFeatureListener listener);

  /** The Java type of the named feature (for a multi-valued feature, the collection type). */
  Class<?> mdfGetFeatureType(String featureName);

  /** The value of the named feature; a list for a multi-valued feature. */
  Object mdfGetValue(String featureName);

  void mdfSetValue(String featureName, Object value);
}
