package ru.novosoft.mdf.impl;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFTag;

/**
 * Stand-in for the host's metadata of a marker attribute: a boolean flag of an element that marks
 * another feature of it (e.g. as changed or as default). Here a value class.
 */
public class MDFMarkerAttributeInfo extends MDFAttributeInfo {

  private final MarkerIdentifier _markerIdentifier;

  private final MDFFeatureInfo _markedFeatureInfo;

  /**
   * A boolean element attribute, initially false.
   *
   * @param classTypeName the name of the declaring class (may be null)
   * @param name the marker attribute's name
   * @param tags the tags of the attribute (null: none)
   * @param markerIdentifier which marker this is
   * @param markedFeatureInfo the feature it marks
   */
  public MDFMarkerAttributeInfo(String classTypeName, String name, Collection<MDFTag> tags,
      MarkerIdentifier markerIdentifier, MDFFeatureInfo markedFeatureInfo) {
    super(classTypeName, name, Boolean.class, null, null, Boolean.FALSE, tags, false, false, false);
    _markerIdentifier = markerIdentifier;
    _markedFeatureInfo = markedFeatureInfo;
  }

  /** Which marker this is. */
  public MarkerIdentifier getMarkerIdentifier() {
    return _markerIdentifier;
  }

  /** The feature this marker marks. */
  public MDFFeatureInfo getMarkedFeatureInfo() {
    return _markedFeatureInfo;
  }

  /** Whether the marker is set on the given element. */
  public boolean getMarkerValue(MDFObject element) {
    return Boolean.TRUE.equals(getValue(element));
  }
}
