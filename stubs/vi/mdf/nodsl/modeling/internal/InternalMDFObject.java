package vi.mdf.nodsl.modeling.internal;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.mdf.ICloneEnvironment;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFInternalReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;

/**
 * Stand-in for the host's internal view of a model object: raw value access (without loading,
 * defaults or access checks), identity changes, cloning and detaching.
 */
public interface InternalMDFObject extends MDFObject {

  // ---- raw values

  /** The stored value of the feature as it is (e.g. a localized value), without defaults. */
  Object mdfGetValueObject(MDFFeatureInfo feature);

  /** Stores the value of the feature as it is (e.g. a localized value). */
  void mdfSetValueObject(MDFFeatureInfo feature, Object value);

  /** The stored values of all attributes. */
  Map<MDFAttributeInfo, Object> mdfGetAttributes();

  /** The stored values of the attributes accepted by the filter. */
  Map<MDFAttributeInfo, Object> mdfGetAttributes(Predicate<MDFAttributeInfo> filter);

  /** Puts the references of the object (role name to value) into the map and gives the map. */
  Map<String, Object> mdfGetReferencesInternal(Map<String, Object> references);

  /** An iterator over the references of the given kinds, proxies included, without loading. */
  Iterator<MDFInternalReference> mdfCreateInternalReferenceIterator(
      EnumSet<MDFReferenceIteratorKind> kinds);

  /** The value of the named marker attribute for the attribute in the given locale. */
  boolean mdfGetMarkerAttributeValue(String markerName, MDFAttributeInfo attributeInfo, Locale locale);

  /** Sets the value of the attribute with the given name in the given locale. */
  void mdfSetValue(String attributeName, Object value, Locale locale);

  /** Sets the SVN locale of the localized string attribute with the given name. */
  void mdfSetSvnLocale(String attributeName, Locale svnLocale);

  /** Whether the object has children below it that the user cannot see and that are no version roots. */
  boolean mdfContainsInvisibleNonVersionRootChildren();

  // ---- identity

  /** Sets the UUID without the checks and events of a normal change. */
  void mdfInternalSetUUID(String uuid);

  /** Sets the XMI-ID without the checks and events of a normal change. */
  void mdfInternalSetXmiId(String xmiId);

  /** Gives the object (its composed UUID) the new context UUID. */
  void mdfChangeContextUUID(String contextUUID);

  /** Gives the object (its composed UUID) the new local reuse sequence number. */
  void mdfChangeLocalReuseSequence(int localReuseSequence);

  /** Updates the UUID of the object from its container. */
  void mdfUpdateUUIDForContainer();

  /** Like {@link #mdfUpdateUUIDForContainer()}; the flag says whether the type UUID is updated. */
  void mdfUpdateUUIDForContainer(boolean updateType);

  // ---- structure

  /** Clones the relations of the object as recorded in the clone environment. */
  void cloneRelations(ICloneEnvironment cloneEnvironment);

  /** Removes the object from the model without deleting it (no delete events). */
  void mdfDetach();

  /** Morphs the root of a container type into the root of a container instance (null: a new one). */
  void morphToInstance(MContainerInstance<?> containerInstance);

  /** Sets the container of the objects related to this one (null: this object's container). */
  void updateMDFContainerOfRelatedObjects(MContainer<?> container);
}
