package ru.novosoft.mdf.ext;

import java.util.Collection;
import java.util.Set;

import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.RefClass;

import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Stand-in for the host's metaclass proxy of a model repository: describes the instances of one
 * metaclass (their interface, attributes, relations, tags) and lists them.
 *
 * @param <T> the interface of the instances
 */
public interface MDFClass<T extends MDFObject> extends MDFFeatured, RefClass {

  /** The attribute that records the inferred identity of a file object. */
  MDFAttributeInfo INFERRED_IDENTITY_ATTRIBUTE_INFO = new MDFAttributeInfo("MDFFile", "inferredIdentity",
      String.class, null, AttributeKindEnum.ELEMENT_ATTRIBUTE, null, null, false, false, false);

  /** All instances of this metaclass (and its subclasses). */
  @Override
  Collection<T> refAllOfType();

  /** The instances of exactly this metaclass. */
  Collection<T> refAllOfClass();

  /** The loaded instances of this metaclass (and its subclasses). */
  Collection<T> refAllLoadedOfType();

  Class<T> mdfGetInstanceInterfaceClass();

  String mdfGetMofName();

  String mdfGetQualifiedMofName();

  Set<MDFTag> mdfGetTags();

  MDFAttributeInfo[] mdfGetAttributeInfos();

  MDFAttributeInfo mdfGetAttributeInfo(String attributeName);

  MDFRelationInfo[] mdfGetRelationInfos();

  MDFRelationInfo mdfGetRelationInfo(String relationName);

  /** The attribute or relation of the given name. */
  MDFFeatureInfo mdfGetFeatureInfo(String featureName);

  /** The attribute or relation of the given name; null if the metaclass has no such feature. */
  MDFFeatureInfo mdfGetFeatureInfoIfFeatureExists(String featureName);

  /** The attribute holding an instance's name. */
  MDFAttributeInfo mdfGetNameAttribute();

  /** The attribute holding an instance's context name. */
  MDFAttributeInfo mdfGetContextNameAttribute();

  boolean isPropagateChangeToParent();

  /** Whether the attribute could be written if no lock were missing. */
  boolean hasWriteAccessIfNothingLocked(String attributeName);

  boolean mdfIsTriggeredLazyLoading();

  /** Whether instances must not hold files. */
  boolean mdfProhibitsFiles();
}
