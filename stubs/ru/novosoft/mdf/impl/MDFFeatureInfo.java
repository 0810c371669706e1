package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's metadata of a feature (attribute or relation end) of a model class.
 */
public interface MDFFeatureInfo {

  /** The feature (role or attribute) name. */
  String getName();

  /** The name qualified by the owning class. */
  String getQualifiedName();

  /** The Java type of the feature's values (for relations the target interface). */
  Class<?> getFeatureType();

  /** The name of the class that declares the feature, or null. */
  String getClassTypeName();
}
