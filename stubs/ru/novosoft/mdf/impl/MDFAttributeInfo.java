package ru.novosoft.mdf.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;
import ru.novosoft.mdf.ext.MDFTag;

/**
 * Stand-in for the host's metadata of an attribute of a model class. Here a value class holding
 * the attribute's properties; two infos are equal when they name the same attribute of the same
 * class.
 */
public class MDFAttributeInfo implements MDFFeatureInfo {

  private final String _classTypeName;

  private final String _name;

  private final Class<?> _featureType;

  private final MDFPrimitiveType _primitiveType;

  private final AttributeKind _attributeKind;

  private final Object _initialValue;

  private final Collection<MDFTag> _tags;

  private final boolean _volatile;

  private final boolean _distributedVolatile;

  private final boolean _modifiableWithoutLock;

  /**
   * @param classTypeName the name of the declaring class (may be null)
   * @param name the attribute name
   * @param featureType the Java type of the values
   * @param primitiveType the primitive type of the values, or null
   * @param attributeKind the kind (null: {@link AttributeKindEnum#ELEMENT_ATTRIBUTE})
   * @param initialValue the value of a new element
   * @param tags the tags of the attribute (null: none)
   * @param isVolatile whether the value is not stored
   * @param distributedVolatile whether the value is not stored and is distributed separately
   * @param modifiableWithoutLock whether the value may be changed on an element that is not locked
   */
  public MDFAttributeInfo(String classTypeName, String name, Class<?> featureType, MDFPrimitiveType primitiveType,
      AttributeKind attributeKind, Object initialValue, Collection<MDFTag> tags, boolean isVolatile,
      boolean distributedVolatile, boolean modifiableWithoutLock) {
    _classTypeName = classTypeName;
    _name = Objects.requireNonNull(name, "name");
    _featureType = featureType;
    _primitiveType = primitiveType;
    _attributeKind = attributeKind != null ? attributeKind : AttributeKindEnum.ELEMENT_ATTRIBUTE;
    _initialValue = initialValue;
    _tags = tags == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(tags));
    _volatile = isVolatile;
    _distributedVolatile = distributedVolatile;
    _modifiableWithoutLock = modifiableWithoutLock;
  }

  @Override
  public String getName() {
    return _name;
  }

  /** "Class.attribute", or the plain name when the class is unknown. */
  @Override
  public String getQualifiedName() {
    return _classTypeName == null ? _name : _classTypeName + "." + _name;
  }

  @Override
  public Class<?> getFeatureType() {
    return _featureType;
  }

  @Override
  public String getClassTypeName() {
    return _classTypeName;
  }

  public AttributeKind getAttributeKind() {
    return _attributeKind;
  }

  public MDFPrimitiveType getPrimitiveType() {
    return _primitiveType;
  }

  /** The value of a new element. */
  public Object getInitialValue() {
    return _initialValue;
  }

  public Collection<MDFTag> getTags() {
    return _tags;
  }

  /** The attribute's value on the given element. */
  public Object getValue(MDFObject element) {
    return element.mdfGetValue(_name);
  }

  /** Whether the value is not stored. */
  public boolean isVolatile() {
    return _volatile;
  }

  /** Whether the value is not stored and is distributed separately. */
  public boolean isDistributedVolatile() {
    return _distributedVolatile;
  }

  /** Whether the attribute belongs to the element's context: a (non-finalizable) configuration attribute. */
  public boolean isContextAttribute() {
    return _attributeKind == AttributeKindEnum.CONFIGURATION_ATTRIBUTE
        || _attributeKind == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE;
  }

  /** Whether this is a marker attribute ({@link MDFMarkerAttributeInfo}). */
  public boolean isMarkerAttribute() {
    return this instanceof MDFMarkerAttributeInfo;
  }

  /** Whether the attribute may be changed on an element that is not locked. */
  public boolean canBeModifiedWithoutLock() {
    return _modifiableWithoutLock;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    MDFAttributeInfo other = (MDFAttributeInfo) obj;
    return _name.equals(other._name) && Objects.equals(_classTypeName, other._classTypeName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_classTypeName, _name);
  }

  @Override
  public String toString() {
    return getQualifiedName();
  }
}
