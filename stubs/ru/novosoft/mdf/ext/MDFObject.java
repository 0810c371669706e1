package ru.novosoft.mdf.ext;

import aquintos.core.mm.container.MContainer;
import aquintos.mdf.ICloneEnvironment;
import aquintos.mdf.MDFObjectProxyKind;
import aquintos.mm.impl.m2m.rm3.core.IM2MModelElement;

import com.elredor.generalStore.model.ICheckoutable;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.jmi.model.AttributeKind;
import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Stand-in for the host's model object: an element of one model repository with a metaclass,
 * attribute values, relations, a containment parent, an XMI-ID and a UUID, check-out state and
 * flags, and its place in reuse containers and reuse units.
 */
public interface MDFObject extends RefObject, MDFFeatured, ICheckoutable, IM2MModelElement {

  /** Computes the new revision of an object from its old revision when it changes branch. */
  @FunctionalInterface
  interface IRevisionIncrementor {

    String incrementRevision(String oldRevision);
  }

  // --- identity -----------------------------------------------------------------------------

  String mdfGetUUID();

  void mdfSetUUID(String uuid);

  /** Sets the UUID (same as {@link #mdfSetUUID(String)}). */
  void setUUID(String uuid);

  String mdfGetXMIID();

  void mdfSetXmiId(String xmiId);

  /** Sets the XMI-ID (same as {@link #mdfSetXmiId(String)}). */
  void setXMIID(String xmiId);

  /** Generates (and assigns) an XMI-ID for this object; returns it. */
  String mdfGenXmiId();

  /** The UUID of the type (reuse container root) this object belongs to. */
  String mdfGetTypeUUID();

  /** The version id of this object's reuse container. */
  String mdfGetVersionID();

  String mdfGetBranch();

  String mdfGetBranchDisplayName();

  String mdfGetRevision();

  /**
   * Moves the object to the given branch, computing the new revision with the incrementor; the two
   * flags are passed through to the repository.
   */
  void mdfMorphToRevisionBranch(IRevisionIncrementor revisionIncrementor, String branch, boolean flag1,
      boolean flag2);

  int getObjectStatusFlags();

  // --- metaclass and features ---------------------------------------------------------------

  MDFClass<? extends MDFObject> mdfGetClass();

  /** The metamodel interface this object implements. */
  Class<? extends MDFObject> mdfGetInterfaceClass();

  /** The qualified name of this object's metaclass. */
  String mdfGetQualifiedType();

  String mdfGetName();

  String mdfGetContextName();

  String mdfGetNameUniquenessSuffix();

  void setNameUniquenessSuffix(String suffix);

  /** The name of the attribute holding this object's name. */
  String mdfGetFeatureOfNameAttribute();

  /** The name of the attribute holding this object's context name. */
  String mdfGetFeatureOfContextNameAttribute();

  /** The element type of the named feature (for a multi-valued feature, the type of its items). */
  Class<?> mdfGetFeatureElementType(String featureName);

  AttributeKind mdfGetAttributeKind(String attributeName);

  Object mdfGetValue(MDFRelationInfo relationInfo);

  /** Sets the value of the given attribute or relation. */
  void mdfSetValue(MDFFeatureInfo feature, Object value);

  Object mdfGetInitialValue(String attributeName);

  boolean mdfIsInitialValue(String attributeName, Object value);

  boolean mdfIsInitialValue(MDFAttributeInfo attribute, Object value);

  boolean mdfCanValueBeNotSet(String attributeName);

  boolean mdfIsMarkedAsChanged(String markerIdentifier);

  void mdfResetAllMarkerAttributes(String markerIdentifier);

  /** Sets the marker attribute for the given key (e.g. a relation name). */
  void mdfSetMarkerAttributeValue(String markerIdentifier, String key, boolean value);

  /** Fills the map with role name to value (a single object or a collection) of each reference. */
  void mdfGetReferences(Map<?, ?> references);

  /** The references of the given kind, each iterable over its targets (resolving proxies). */
  Iterable<MDFReference> mdfReferences(MDFReferenceIteratorKind kind);

  /** The references of the given kind; proxies are resolved only if {@code resolve} is set. */
  Iterable<MDFReference> mdfReferences(MDFReferenceIteratorKind kind, boolean resolve);

  Iterable<MDFReference> mdfReferences(EnumSet<MDFReferenceIteratorKind> kinds);

  Iterable<MDFReference> mdfReferences(EnumSet<MDFReferenceIteratorKind> kinds, boolean resolve);

  Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind kind);

  Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind kind, boolean resolve);

  Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> kinds);

  Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> kinds, boolean resolve);

  Set<String> mdfGetTypeOfRelationNames();

  Set<String> mdfGetContextSensitiveRelationNames();

  Collection<String> mdfGetRequiresSharedLockRelations();

  void refSetValue(String featureName, Object value);

  void refAddToReference(String referenceName, RefObject value);

  void refDereferenceRefObject(String referenceName, RefObject value);

  /** The display name of the named feature. */
  String refNLSName(String featureName);

  // --- containment ----------------------------------------------------------------------------

  /** The containment parent; null for a root. */
  MDFObject refImmediateComposite();

  /** The name of the parent's role that contains this object. */
  String mdfGetImmediateCompositeAttribute();

  /** The relation from this object to its containment parent. */
  MDFRelationInfo mdfGetImmediateCompositeRelationInfo();

  /** The direct children. */
  Stream<MDFObject> children();

  /** This object followed by all its descendants (depth first). */
  Stream<MDFObject> subtree();

  /** This object followed by its parents up to the root. */
  Stream<MDFObject> pathToRoot();

  /** The nearest parent that is an instance of the given type; null if there is none. */
  <T extends MDFObject> T findFirstParentInHierarchy(Class<T> parentClass);

  Set<MDFObject> mdfGetElementContents();

  Set<MDFObject> mdfGetLoadedElementContents();

  boolean mdfContainsInvisbleElementContents();

  boolean mdfIsModelRoot();

  Collection<MDFObject> mdfGetAbstractions();

  void refDelete();

  /** Deletes this object together with its context. */
  void mdfDeleteInContext();

  boolean mdfIsRemoved();

  boolean isScheduledForRemove();

  /** Clones this object as the environment says; the environment returned holds the clone. */
  ICloneEnvironment mdfClone(ICloneEnvironment cloneEnvironment);

  // --- reuse ----------------------------------------------------------------------------------

  MContainer<?> mdfGetMDFContainer();

  boolean mdfIsMDFContainerRoot();

  boolean mdfIsPossibleMDFContainerRoot();

  boolean isReuseOf(MDFObject other);

  boolean checkForReuseInHierarchyWithPassedResult(MDFObject potentialChild);

  boolean isDerivative();

  /** The root of the versioned container this object belongs to. */
  MDFObject getVersionedArtifact();

  boolean mdfIsContextFreezingPoint();

  void mdfSetContextFreezingPoint(boolean contextFreezingPoint);

  boolean mdfIsContextFreezingPointAttribute(String attributeName);

  Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits();

  /** The object this one is to be integrated into; null if none. */
  MDFObject mdfGetIntegrationTargetCandidate();

  void mdfSetIntegrationTargetCandidate(MDFObject candidate);

  Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits();

  /** A wrapper that identifies this object by UUID and XMI-ID; may be cached. */
  MDFObjectWrapper wrap();

  /** A new wrapper of this object, bypassing the wrapper cache. */
  MDFObjectWrapper wrapUncached();

  // --- check-out, locks, access and scope -----------------------------------------------------

  boolean isCheckedout();

  /** Same as {@link #isCheckedout()}. */
  boolean mdfIsCheckedOut();

  boolean mdfIsCheckedOutInDB();

  void setCheckoutStatus(boolean checkedOut);

  boolean isNewestRevision();

  /** Same as {@link #isNewestRevision()}. */
  boolean mdfIsNewestRevision();

  void setNewestRevisionStatus(boolean newestRevision);

  boolean mdfIsRecreatedLocally();

  boolean isChanged();

  boolean refIsSharedLockedByCurrentUser();

  boolean refIsAllowedToChange();

  boolean mdfIsReadOnlyArtifact();

  boolean hasReadAccess();

  boolean hasReadAccess(String featureName);

  boolean hasWriteAccess();

  boolean hasWriteAccess(String featureName);

  void invalidateRightsManagementCache();

  boolean mdfIsInScope();

  void setInScope(boolean inScope);

  boolean mdfIsOutOfScopeNavigable();

  MDFObjectProxyKind mdfGetMDFObjectProxyKind();
}
