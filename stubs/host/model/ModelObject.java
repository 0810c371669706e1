package host.model;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.ArtifactCloneKindEnum;
import aquintos.mdf.ICloneEnvironment;
import aquintos.mdf.MDFNoReadAccessProxy;
import aquintos.mdf.MDFObjectProxyKind;
import aquintos.mdf.filesupport.IFileResource;
import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.mdf.modification.ModifiableState;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFObjectWrapper;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFPackage;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.novosoft.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.novosoft.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.novosoft.mdf.ext.MDFReuseUnitCoreIntegrationOwner;
import ru.novosoft.mdf.ext.MDFReuseUnitIntegration;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.ext.event.MDFFeatureListener;
import ru.novosoft.mdf.impl.CloneEnvironment;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFInternalReference;
import ru.novosoft.mdf.impl.MDFMarkerAttributeInfo;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import ru.novosoft.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;
import vi.mdf.nodsl.modeling.internal.InternalMDFList;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedRichText;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedString;

/**
 * Part of the stand-in host's in-memory repository: the state and behaviour of one model object.
 * The object handed out is a {@link Proxy} ({@link #self()}) implementing the metaclass's Java
 * interfaces, {@link InternalMDFObject}, {@link GMDObject}, {@link IAutoLockable} and, for metaclasses marked so,
 * {@link MDFReuseUnit} or {@link MDFFile}; this class is its invocation handler. Calls of the
 * repository interfaces go to the public methods of this class with the same signature; getters
 * and setters of the metaclass interface ({@code getX()}, {@code isX()}, {@code setX(v)}) read and
 * write feature {@code x}.
 * <p>
 * It holds the attribute values (a localized attribute holds an MDFLocalized value), the targets
 * of each reference (both ends kept consistent; an end with an upper bound of one or a composite
 * parent end gives up its old target), the proxies of targets not in the model, XMI-ID, UUID (a
 * composed UUID string), the status flags and, once the package has reuse containers, its
 * container (a child linked to a parent joins the parent's container and takes its context UUID;
 * see {@link ContainerInstance}). Every change fires the repository's events through
 * the outermost package. One user works alone: every object is readable and writable, unless the
 * package checks access, then only checked-out objects may change.
 */
public final class ModelObject extends ProxyHandler implements InternalMDFObject, GMDObject {

  // ---- status flag bits (see ObjectStatusFlagsUtil)

  public static final int LOCKED = 1;

  public static final int CHANGED = 8;

  public static final int HIDDEN_CHILDREN_CHANGED = 16;

  public static final int CHECKED_OUT = 32;

  public static final int NEWEST_REVISION = 64;

  public static final int IN_SCOPE = 128;

  public static final int OUT_OF_SCOPE_NAVIGABLE = 256;

  public static final int CHECKED_OUT_IN_DB = 1024;

  public static final int NEW = 4096;

  public static final int RECREATED_LOCALLY = 8192;

  public static final int SHARED_LOCKED = 131072;

  public static final int INVISIBLE_REUSE = 2097152;

  public static final int DISABLED_CHECK_ACCESS = 33554432;

  /** The flags of an object created in this repository. */
  static final int NEW_OBJECT_FLAGS = NEW | CHECKED_OUT | NEWEST_REVISION | IN_SCOPE;

  private static final String CHANGED_MARKER = "ChangedMarker";

  /** The attribute holding the file id of a file object (see FileExportImportHelper). */
  private static final String FILE_ID = "fileID";

  /** The identifier attribute "UUID" under which a change of the UUID is fired. */
  static final MDFAttributeInfo UUID_ATTRIBUTE_INFO = new MDFAttributeInfo("MDFObject", "UUID", String.class, null,
      AttributeKindEnum.UUID_ATTRIBUTE, null, null, false, false, false);

  private final OutermostPackage _package;

  private final MetaClass _metaClass;

  private final MDFObject _self;

  private String _xmiId;

  private String _uuid;

  private int _flags = NEW_OBJECT_FLAGS;

  private boolean _removed;

  private final Map<String, Object> _values = new HashMap<>();

  private final Map<MetaReference, List<MDFObject>> _links = new LinkedHashMap<>();

  private final Map<MetaReference, List<AbstractMDFObjectProxy>> _proxies = new LinkedHashMap<>();

  private final List<MDFFeatureListener> _listeners = new CopyOnWriteArrayList<>();

  private String _nameUniquenessSuffix;

  private boolean _contextFreezingPoint;

  private MDFObject _integrationTargetCandidate;

  /** The reuse container this object lies in (null while the package has no reuse containers). */
  private ContainerInstance _container;

  private MDFObjectWrapper _wrapper;

  private final Map<String, Object> _fileInfo = new HashMap<>();

  ModelObject(OutermostPackage outermostPackage, MetaClass metaClass, String xmiId, String uuid) {
    _package = outermostPackage;
    _metaClass = metaClass;
    _xmiId = xmiId;
    _uuid = uuid;
    Set<Class<?>> interfaces = new LinkedHashSet<>();
    for (MetaClass type : metaClass.getAllTypes()) {
      if (type.getInstanceInterface() != null) {
        interfaces.add(type.getInstanceInterface());
      }
    }
    interfaces.add(InternalMDFObject.class);
    interfaces.add(GMDObject.class);
    interfaces.add(IAutoLockable.class);
    if (metaClass.isReuseUnit()) {
      interfaces.add(MDFReuseUnit.class);
    }
    if (metaClass.isCoreIntegration()) {
      interfaces.add(MDFReuseUnitCoreIntegration.class);
    }
    if (metaClass.isBoundaryIntegration()) {
      interfaces.add(MDFReuseUnitBoundaryIntegration.class);
    }
    if (metaClass.isIntegrationOwner()) {
      interfaces.add(MDFReuseUnitCoreIntegrationOwner.class);
      interfaces.add(MDFReuseUnitBoundaryIntegrationOwner.class);
    }
    if (metaClass.isFile()) {
      interfaces.add(MDFFile.class);
    }
    _self = (MDFObject) newProxy(interfaces.toArray(new Class<?>[0]));
  }

  /** The model object (the proxy) this handler stands behind. */
  public MDFObject self() {
    return _self;
  }

  public MetaClass getMetaClass() {
    return _metaClass;
  }

  /** The handler behind a model object of this repository; null for anything else. */
  public static ModelObject of(Object object) {
    if (object != null && Proxy.isProxyClass(object.getClass())) {
      InvocationHandler handler = Proxy.getInvocationHandler(object);
      if (handler instanceof ModelObject) {
        return (ModelObject) handler;
      }
    }
    return null;
  }

  /** Getters and setters of the metaclass interface read and write the feature of that name. */
  @Override
  protected Object fallback(Method method, Object[] args) {
    String name = method.getName();
    if (args.length == 0 && name.startsWith("get") && name.length() > 3) {
      return mdfGetValue(decapitalize(name.substring(3)));
    }
    if (args.length == 0 && name.startsWith("is") && name.length() > 2) {
      return mdfGetValue(decapitalize(name.substring(2)));
    }
    if (args.length == 1 && name.startsWith("set") && name.length() > 3) {
      mdfSetValue(decapitalize(name.substring(3)), args[0]);
      return null;
    }
    throw new UnsupportedOperationException("The in-memory repository does not offer " + method);
  }

  @Override
  public String toString() {
    Object name = _metaClass.getNameAttribute() != null ? _values.get("name") : null;
    return _metaClass.getName() + "[" + _xmiId + (name != null ? ", " + name : "") + (_removed ? ", removed" : "") + "]";
  }

  // ---- identity

  @Override
  public String getXMIID() {
    return _xmiId;
  }

  @Override
  public String mdfGetXMIID() {
    return _xmiId;
  }

  @Override
  public String getUUID() {
    return _uuid;
  }

  @Override
  public String mdfGetUUID() {
    return _uuid;
  }

  @Override
  public void mdfSetUUID(String uuid) {
    setUUID(uuid);
  }

  /** Sets the UUID; once the package has reuse containers, the object goes into the one it names. */
  @Override
  public void setUUID(String uuid) {
    mdfInternalSetUUID(uuid);
    if (_container != null && !_removed) {
      _package.placeByUUID(this);
    }
  }

  @Override
  public void mdfInternalSetUUID(String uuid) {
    String old = _uuid;
    _uuid = uuid;
    if (!_removed) {
      _package.identityChanged(this, _xmiId, old);
      if (!Objects.equals(old, uuid)) {
        _package.fireAttributeChange(this, UUID_ATTRIBUTE_INFO, old, uuid);
      }
    }
  }

  /** @throws MDFDuplicateXMIIDException if another object of the package has the XMI-ID */
  @Override
  public void mdfSetXmiId(String xmiId) {
    MDFObject holder = _package.getElementByXmiId(xmiId);
    if (holder != null && holder != _self) {
      throw new com.elredor.generalStore.model.MDFDuplicateXMIIDException();
    }
    mdfInternalSetXmiId(xmiId);
  }

  @Override
  public void setXMIID(String xmiId) {
    mdfInternalSetXmiId(xmiId);
  }

  @Override
  public void mdfInternalSetXmiId(String xmiId) {
    String old = _xmiId;
    _xmiId = xmiId;
    if (!_removed) {
      _package.identityChanged(this, old, _uuid);
    }
  }

  /** The XMI-ID; a new one is assigned first if the object has none. */
  @Override
  public String mdfGenXmiId() {
    if (_xmiId == null) {
      mdfInternalSetXmiId(_package.newXmiId());
    }
    return _xmiId;
  }

  private ComposedUUID composedUUID() {
    return ComposedUUIDParser.parseComposedUUID(_uuid);
  }

  /** The type UUID is the object UUID (without context, revision, branch and reuse sequence). */
  @Override
  public String mdfGetTypeUUID() {
    return _uuid == null ? null : composedUUID().getObjectUUID();
  }

  @Override
  public String mdfGetVersionID() {
    return _uuid == null ? null : composedUUID().getVersionID();
  }

  @Override
  public String mdfGetBranch() {
    return _uuid == null ? null : composedUUID().getBranchUUID();
  }

  @Override
  public String mdfGetBranchDisplayName() {
    return _package.getBranchName(mdfGetBranch());
  }

  @Override
  public String mdfGetRevision() {
    return _uuid == null ? null : composedUUID().getRevision();
  }

  /**
   * Gives the UUID the branch and the revision the incrementor computes from the old one. The root
   * of a reuse takes its container to the type of the new version (the other reuses stay with the
   * old one), and the objects in the container take on the new revision and branch.
   */
  @Override
  public void mdfMorphToRevisionBranch(IRevisionIncrementor revisionIncrementor, String branch, boolean flag1,
      boolean flag2) {
    ComposedUUID uuid = composedUUID();
    uuid.setRevision(revisionIncrementor.incrementRevision(uuid.getRevision()));
    uuid.setBranchUUID(branch);
    if (_container != null && _container.mdfGetRoot() == _self && _container.mdfGetParentContainer() != null) {
      _container.setType(_package.containerType(uuid.getVersionID()));
      _container.mdfGetContained().forEach(contained -> of(contained).updateUUIDForContainer(true, null));
      return;
    }
    mdfInternalSetUUID(uuid.toString());
  }

  /** The root of a reuse renames its container: the contained objects take on the context too. */
  @Override
  public void mdfChangeContextUUID(String contextUUID) {
    if (isOwnContainerRoot()) {
      _package.renameContainer(_container, contextUUID);
      return;
    }
    ComposedUUID uuid = composedUUID();
    uuid.setContextUUID(contextUUID);
    mdfInternalSetUUID(uuid.toString());
  }

  /** The root of a reuse changes its container's local reuse sequence. */
  @Override
  public void mdfChangeLocalReuseSequence(int localReuseSequence) {
    if (isOwnContainerRoot()) {
      _container.setLocalReuseSequence(localReuseSequence);
      updateUUIDForContainer(false, null);
      return;
    }
    ComposedUUID uuid = composedUUID();
    uuid.setLocalReuseSequence(localReuseSequence);
    mdfInternalSetUUID(uuid.toString());
  }

  /** Rebuilds the UUID from the container (see {@link #updateUUIDForContainer}); nothing without one. */
  @Override
  public void mdfUpdateUUIDForContainer() {
    updateUUIDForContainer(true, null);
  }

  @Override
  public void mdfUpdateUUIDForContainer(boolean updateType) {
    updateUUIDForContainer(updateType, null);
  }

  /**
   * Gives the UUID the container's UUID as context. The root of the container also takes the
   * type's object UUID, revision and branch and the container's local reuse sequence; another
   * object takes the type's revision and branch if the type is updated, and its object UUID through
   * the mapping if one is given.
   */
  void updateUUIDForContainer(boolean updateType, Function<String, String> objectUUIDMapping) {
    if (_container == null || _uuid == null) {
      return;
    }
    ComposedUUID uuid = composedUUID();
    uuid.setContextUUID(_container.getUUID());
    ComposedUUID type = ComposedUUIDParser.parseComposedUUID(_container.mdfGetContainerType().getUUID());
    if (_container.mdfGetRoot() == _self && _container.mdfGetParentContainer() != null) {
      uuid.setRoot(true);
      uuid.setObjectUUID(type.getObjectUUID());
      uuid.setRevision(type.getRevision());
      uuid.setBranchUUID(type.getBranchUUID());
      uuid.setLocalReuseSequence(_container.mdfGetLocalReuseSequence());
    }
    else {
      if (updateType && _container.mdfGetParentContainer() != null) {
        uuid.setRevision(type.getRevision());
        uuid.setBranchUUID(type.getBranchUUID());
      }
      if (objectUUIDMapping != null && objectUUIDMapping.apply(uuid.getObjectUUID()) != null) {
        uuid.setObjectUUID(objectUUIDMapping.apply(uuid.getObjectUUID()));
      }
    }
    mdfInternalSetUUID(uuid.toString());
  }

  ContainerInstance container() {
    return _container;
  }

  /** Whether this object is the root of a reuse container (not the top one). */
  private boolean isOwnContainerRoot() {
    return _container != null && _container.mdfGetRoot() == _self && _container.mdfGetParentContainer() != null;
  }

  void setContainer(ContainerInstance container) {
    _container = container;
  }

  /**
   * Puts this object, and the objects below it in its old container, into the container and
   * updates their UUIDs; the root of a container keeps it, its container moves under the given one.
   */
  void enterContainer(ContainerInstance container) {
    ContainerInstance old = _container;
    if (old == container || container == null) {
      return;
    }
    if (old != null && old.mdfGetRoot() == _self && old.mdfGetParentContainer() != null) {
      old.setParent(container);
      return;
    }
    _container = container;
    updateUUIDForContainer(false, null);
    children().forEach(child -> of(child).enterContainer(container));
  }

  // ---- metaclass

  @Override
  public MetaClass refMetaObject() {
    return _metaClass;
  }

  @Override
  public MDFClass<? extends MDFObject> mdfGetClass() {
    return _package.classProxy(_metaClass);
  }

  @Override
  public Class<? extends MDFObject> mdfGetInterfaceClass() {
    for (MetaClass type : _metaClass.getAllTypes()) {
      if (type.getInstanceInterface() != null) {
        return type.getInstanceInterface();
      }
    }
    return _metaClass.isReuseUnit() ? MDFReuseUnit.class : _metaClass.isFile() ? MDFFile.class : MDFObject.class;
  }

  @Override
  public String mdfGetQualifiedType() {
    return _metaClass.getQualifiedName();
  }

  @Override
  public String refGetType() {
    return _metaClass.getName();
  }

  @Override
  public String refNLSName() {
    return _metaClass.getName();
  }

  @Override
  public String refNLSName(String featureName) {
    return feature(featureName).getName();
  }

  @Override
  public MDFOutermostPackage mdfGetOutermostPackage() {
    return _package;
  }

  @Override
  public MDFPackage refImmediatePackage() {
    return _package;
  }

  /** The feature of the name; IllegalArgumentException if the metaclass has none. */
  private MDFFeatureInfo feature(String name) {
    MDFFeatureInfo feature = _metaClass.getFeature(name);
    if (feature == null) {
      throw new IllegalArgumentException("Metaclass " + _metaClass.getName() + " has no feature " + name);
    }
    return feature;
  }

  private MetaReference reference(MDFFeatureInfo feature) {
    if (feature instanceof MetaReference) {
      return (MetaReference) _metaClass.getFeature(feature.getName());
    }
    return null;
  }

  @Override
  public Class<?> mdfGetFeatureType(String featureName) {
    MDFFeatureInfo feature = feature(featureName);
    boolean multiple = feature instanceof MetaReference && ((MetaReference) feature).isToTargetMultiple();
    return multiple ? List.class : feature.getFeatureType();
  }

  @Override
  public Class<?> mdfGetFeatureElementType(String featureName) {
    return feature(featureName).getFeatureType();
  }

  @Override
  public AttributeKind mdfGetAttributeKind(String attributeName) {
    MDFFeatureInfo feature = feature(attributeName);
    return feature instanceof MDFAttributeInfo ? ((MDFAttributeInfo) feature).getAttributeKind() : null;
  }

  @Override
  public String mdfGetName() {
    MDFAttributeInfo name = _metaClass.getNameAttribute();
    Object value = name == null ? null : mdfGetValue(name.getName());
    return value == null ? null : value.toString();
  }

  @Override
  public String refGetElementName() {
    return mdfGetName();
  }

  /** No context names here. */
  @Override
  public String mdfGetContextName() {
    return null;
  }

  @Override
  public String mdfGetNameUniquenessSuffix() {
    return _nameUniquenessSuffix;
  }

  @Override
  public void setNameUniquenessSuffix(String suffix) {
    _nameUniquenessSuffix = suffix;
  }

  @Override
  public String mdfGetFeatureOfNameAttribute() {
    MDFAttributeInfo name = _metaClass.getNameAttribute();
    return name == null ? null : name.getName();
  }

  @Override
  public String mdfGetFeatureOfContextNameAttribute() {
    return null;
  }

  @Override
  public Set<String> mdfGetTypeOfRelationNames() {
    return _metaClass.getAllReferences().stream().filter(MetaReference::isToTargetIsTypeOf)
        .map(MetaReference::getName).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Override
  public Set<String> mdfGetContextSensitiveRelationNames() {
    return _metaClass.getAllReferences().stream()
        .filter(r -> r.getReferencedEnd().hasTag(MDFTag.CONTEXT_SENSITIVE)).map(MetaReference::getName)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Override
  public Collection<String> mdfGetRequiresSharedLockRelations() {
    return Collections.emptyList();
  }

  // ---- reading values

  @Override
  public Object refGetValue(String featureName) {
    return mdfGetValue(featureName);
  }

  /**
   * An attribute's value (its initial value while unset; a localized value in the primary locale),
   * a reference's target or the live list of its targets.
   */
  @Override
  public Object mdfGetValue(String featureName) {
    MDFFeatureInfo feature = feature(featureName);
    MetaReference reference = reference(feature);
    if (reference != null) {
      return relationValue(reference);
    }
    Object value = attributeValue((MDFAttributeInfo) feature);
    if (value instanceof IMDFLocalized) {
      return ((IMDFLocalized<?>) value).getValue(_package.getPrimaryLocale());
    }
    return value;
  }

  @Override
  public Object mdfGetValue(MDFRelationInfo relationInfo) {
    return mdfGetValue(relationInfo.getName());
  }

  @Override
  public Object mdfGetValueObject(MDFFeatureInfo feature) {
    MetaReference reference = reference(feature(feature.getName()));
    return reference != null ? relationValue(reference) : attributeValue((MDFAttributeInfo) feature);
  }

  /** The stored value, or the initial value. */
  private Object attributeValue(MDFAttributeInfo attribute) {
    String name = attribute.getName();
    return _values.containsKey(name) ? _values.get(name) : attribute.getInitialValue();
  }

  @Override
  public Map<MDFAttributeInfo, Object> mdfGetAttributes() {
    return mdfGetAttributes(a -> true);
  }

  @Override
  public Map<MDFAttributeInfo, Object> mdfGetAttributes(Predicate<MDFAttributeInfo> filter) {
    Map<MDFAttributeInfo, Object> attributes = new LinkedHashMap<>();
    for (MDFAttributeInfo attribute : _metaClass.getAllAttributeInfos()) {
      if (filter.test(attribute)) {
        attributes.put(attribute, attributeValue(attribute));
      }
    }
    return attributes;
  }

  @Override
  public Object mdfGetInitialValue(String attributeName) {
    return ((MDFAttributeInfo) feature(attributeName)).getInitialValue();
  }

  @Override
  public boolean mdfIsInitialValue(String attributeName, Object value) {
    return mdfIsInitialValue((MDFAttributeInfo) feature(attributeName), value);
  }

  /** Whether the value equals the initial value (an empty list or localized value counts as unset). */
  @Override
  public boolean mdfIsInitialValue(MDFAttributeInfo attribute, Object value) {
    Object initial = attribute.getInitialValue();
    if (initial == null && (value instanceof Collection && ((Collection<?>) value).isEmpty()
        || value instanceof IMDFLocalized && ((IMDFLocalized<?>) value).containedLocales().isEmpty())) {
      return true;
    }
    return Objects.equals(initial, value);
  }

  /** Attributes of an object type may be unset (null); primitive ones may not. */
  @Override
  public boolean mdfCanValueBeNotSet(String attributeName) {
    return !feature(attributeName).getFeatureType().isPrimitive();
  }

  // ---- writing values

  @Override
  public void mdfSetValue(String featureName, Object value) {
    setFeature(feature(featureName), value, null, true);
  }

  @Override
  public void refSetValue(String featureName, Object value) {
    mdfSetValue(featureName, value);
  }

  @Override
  public void mdfSetValue(MDFFeatureInfo feature, Object value) {
    mdfSetValue(feature.getName(), value);
  }

  @Override
  public void mdfSetValue(String attributeName, Object value, Locale locale) {
    setFeature(feature(attributeName), value, locale, true);
  }

  /** Stores the value as it is (a localized value is not merged into the old one). */
  @Override
  public void mdfSetValueObject(MDFFeatureInfo feature, Object value) {
    setFeature(feature(feature.getName()), value, null, false);
  }

  @Override
  public void mdfSetSvnLocale(String attributeName, Locale svnLocale) {
    Object value = _values.get(attributeName);
    MDFLocalizedString localized = value instanceof MDFLocalizedString ? (MDFLocalizedString) value
        : MDFLocalizedString.create(Collections.emptyMap());
    setFeature(feature(attributeName), localized.withSvnLocale(svnLocale), null, false);
  }

  private void setFeature(MDFFeatureInfo feature, Object value, Locale locale, boolean localize) {
    MetaReference reference = reference(feature);
    if (reference != null) {
      setRelation(reference, value);
      return;
    }
    MDFAttributeInfo attribute = (MDFAttributeInfo) feature;
    checkChangeable();
    String name = attribute.getName();
    Object old = attributeValue(attribute);
    Object stored = value;
    if (value instanceof MDFRichText) {
      // a rich text value belongs to the package of its owner
      ((MDFRichText) value).setOutermostPackage(_package);
    }
    MetaAttribute metaAttribute = _metaClass.getMetaAttribute(name);
    if (value instanceof Collection) {
      stored = new ArrayList<>((Collection<?>) value);
    }
    else if (localize && metaAttribute != null && metaAttribute.isLocalized() && !(value instanceof IMDFLocalized)) {
      Locale inLocale = locale != null ? locale : _package.getPrimaryLocale();
      if (value instanceof MDFRichText) {
        stored = old instanceof MDFLocalizedRichText ? ((MDFLocalizedRichText) old).plus(inLocale, (MDFRichText) value)
            : MDFLocalizedRichText.create(inLocale, (MDFRichText) value);
      }
      else if (value == null || value instanceof String) {
        stored = old instanceof MDFLocalizedString ? ((MDFLocalizedString) old).plus(inLocale, (String) value)
            : MDFLocalizedString.create(Collections.singletonMap(inLocale, (String) value));
      }
    }
    if (_values.containsKey(name) && Objects.equals(old, stored)) {
      return;
    }
    _values.put(name, stored);
    changed(name);
    _package.fireAttributeChange(this, attribute, old, stored);
  }

  /** Throws if the package checks access and this object may not change. */
  private void checkChangeable() {
    if (_removed) {
      throw new GIllegalModelAccessException("The element was removed", _self);
    }
    if (!_package.mayChange(this)) {
      throw new GIllegalModelAccessException("The element is not checked out", _self);
    }
  }

  /** Marks the object changed and sets the changed markers of the feature. */
  private void changed(String featureName) {
    _flags |= CHANGED;
    if (_package.isChangedMarkerSetting()) {
      for (MDFAttributeInfo attribute : _metaClass.getAllAttributeInfos()) {
        if (attribute instanceof MDFMarkerAttributeInfo && isMarkerFor((MDFMarkerAttributeInfo) attribute,
            CHANGED_MARKER, featureName)) {
          _values.put(attribute.getName(), Boolean.TRUE);
        }
      }
    }
  }

  // ---- markers

  private static boolean isMarkerFor(MDFMarkerAttributeInfo marker, String markerIdentifier, String featureName) {
    return marker.getMarkerIdentifier() != null && markerIdentifier.equals(marker.getMarkerIdentifier().getMarker())
        && (featureName == null
            || marker.getMarkedFeatureInfo() != null && featureName.equals(marker.getMarkedFeatureInfo().getName()));
  }

  private List<MDFMarkerAttributeInfo> markers(String markerIdentifier, String featureName) {
    List<MDFMarkerAttributeInfo> markers = new ArrayList<>();
    for (MDFAttributeInfo attribute : _metaClass.getAllAttributeInfos()) {
      if (attribute instanceof MDFMarkerAttributeInfo
          && isMarkerFor((MDFMarkerAttributeInfo) attribute, markerIdentifier, featureName)) {
        markers.add((MDFMarkerAttributeInfo) attribute);
      }
    }
    return markers;
  }

  @Override
  public boolean mdfIsMarkedAsChanged(String markerIdentifier) {
    return markers(markerIdentifier, null).stream().anyMatch(m -> Boolean.TRUE.equals(_values.get(m.getName())));
  }

  @Override
  public void mdfResetAllMarkerAttributes(String markerIdentifier) {
    for (MDFMarkerAttributeInfo marker : markers(markerIdentifier, null)) {
      _values.put(marker.getName(), Boolean.FALSE);
    }
  }

  @Override
  public void mdfSetMarkerAttributeValue(String markerIdentifier, String key, boolean value) {
    for (MDFMarkerAttributeInfo marker : markers(markerIdentifier, key)) {
      _values.put(marker.getName(), value);
    }
  }

  @Override
  public boolean mdfGetMarkerAttributeValue(String markerName, MDFAttributeInfo attributeInfo, Locale locale) {
    return markers(markerName, attributeInfo.getName()).stream()
        .anyMatch(m -> Boolean.TRUE.equals(_values.get(m.getName())));
  }

  // ---- relations

  /** The stored targets of the reference (a live internal list). */
  List<MDFObject> targets(MetaReference reference) {
    return _links.computeIfAbsent(reference, r -> new ArrayList<>());
  }

  private Object relationValue(MetaReference reference) {
    if (reference.isToTargetMultiple()) {
      return new RelationList(reference);
    }
    List<MDFObject> targets = _links.get(reference);
    if (targets == null || targets.isEmpty()) {
      List<AbstractMDFObjectProxy> proxies = _proxies.get(reference);
      if (proxies != null && !proxies.isEmpty()) {
        _package.refusedProxyAccess(this, proxies.get(0));
      }
      return null;
    }
    return targets.get(0);
  }

  private void setRelation(MetaReference reference, Object value) {
    if (reference.isToTargetMultiple()) {
      List<MDFObject> wanted = new ArrayList<>();
      if (value instanceof Collection) {
        for (Object target : (Collection<?>) value) {
          wanted.add((MDFObject) target);
        }
      }
      else if (value != null) {
        wanted.add((MDFObject) value);
      }
      for (MDFObject target : new ArrayList<>(targets(reference))) {
        if (!wanted.contains(target)) {
          unlink(reference, target, false);
        }
      }
      for (MDFObject target : wanted) {
        link(reference, target, -1);
      }
      return;
    }
    List<MDFObject> current = targets(reference);
    MDFObject old = current.isEmpty() ? null : current.get(0);
    if (value instanceof AbstractMDFObjectProxy) {
      // a target not in the model: the proxy stands in for the old target
      if (old != null) {
        unlink(reference, old, false);
      }
      proxies(reference).clear();
      proxies(reference).add((AbstractMDFObjectProxy) value);
      return;
    }
    if (old == value) {
      return;
    }
    if (value == null) {
      unlink(reference, old, false);
    }
    else {
      link(reference, (MDFObject) value, -1);
    }
  }

  @Override
  public void refAddToReference(String referenceName, RefObject value) {
    MetaReference reference = reference(feature(referenceName));
    if (reference == null) {
      throw new IllegalArgumentException(referenceName + " is no reference of " + _metaClass.getName());
    }
    link(reference, (MDFObject) value, -1);
  }

  @Override
  public void refDereferenceRefObject(String referenceName, RefObject value) {
    MetaReference reference = reference(feature(referenceName));
    if (reference != null) {
      unlink(reference, (MDFObject) value, false);
    }
  }

  /**
   * Links the target at the position (-1: at the end) of the reference and this object to the
   * opposite end of the target. Ends that hold one object and the composite parent end give up
   * their old target first.
   */
  void link(MetaReference reference, MDFObject target, int position) {
    ModelObject other = of(target);
    if (other == null || other._package != _package) {
      throw new IllegalArgumentException(target + " is no object of the outermost package of " + this);
    }
    if (!other._metaClass.isSubtypeOf(reference.getType())) {
      throw new IllegalArgumentException(target + " is no " + reference.getType().getName() + " for "
          + reference.getQualifiedName());
    }
    List<MDFObject> mine = targets(reference);
    if (mine.contains(target)) {
      return;
    }
    checkChangeable();
    if (reference.isChildren() && pathToRoot().anyMatch(p -> p == target)
        || reference.isParent() && target.pathToRoot().anyMatch(p -> p == _self)) {
      throw new IllegalArgumentException("Containing " + target + " in " + this + " would make a containment cycle");
    }
    MetaReference opposite = reference.getOppositeRelationInfo();
    MDFObject old = null;
    if (!reference.isToTargetMultiple() && !mine.isEmpty()) {
      old = mine.get(0);
      unlink(reference, old, true);
    }
    if (!opposite.isToTargetMultiple() && !other.targets(opposite).isEmpty()) {
      other.unlink(opposite, other.targets(opposite).get(0), true);
    }
    if (reference.isChildren()) {
      other.unlinkParent();
    }
    if (reference.isParent()) {
      unlinkParent();
    }
    int index = position < 0 || position > mine.size() ? mine.size() : position;
    mine.add(index, target);
    other.targets(opposite).add(_self);
    changed(reference.getName());
    other.changed(opposite.getName());
    if (reference.isChildren()) {
      other.enterContainer(_container);
    }
    if (reference.isParent()) {
      enterContainer(other._container);
    }
    _package.fireRelationChange(this, reference, old, target, reference.isToTargetMultiple() ? index : -1, false);
  }

  /** Removes the link between this object and the target in both ends. */
  void unlink(MetaReference reference, MDFObject target, boolean intermediate) {
    List<MDFObject> mine = _links.get(reference);
    if (target == null || mine == null || !mine.contains(target)) {
      return;
    }
    checkChangeable();
    int index = mine.indexOf(target);
    mine.remove(target);
    ModelObject other = of(target);
    MetaReference opposite = reference.getOppositeRelationInfo();
    other.targets(opposite).remove(_self);
    changed(reference.getName());
    other.changed(opposite.getName());
    _package.fireRelationChange(this, reference, target, null, reference.isToTargetMultiple() ? index : -1,
        intermediate);
  }

  private void unlinkParent() {
    for (MetaReference parentReference : _metaClass.getAllReferences()) {
      if (parentReference.isParent()) {
        for (MDFObject parent : new ArrayList<>(targets(parentReference))) {
          unlink(parentReference, parent, true);
        }
      }
    }
  }

  /** The live list of the targets of a multi-valued reference; changes link and unlink. */
  private final class RelationList extends AbstractList<Object> implements InternalMDFList {

    private final MetaReference _reference;

    RelationList(MetaReference reference) {
      _reference = reference;
    }

    @Override
    public MDFObject get(int index) {
      return targets(_reference).get(index);
    }

    @Override
    public int size() {
      List<MDFObject> targets = _links.get(_reference);
      return targets == null ? 0 : targets.size();
    }

    /** Links a target; a proxy (of a target not in the model) is kept among the proxies. */
    @Override
    public void add(int index, Object element) {
      if (element instanceof AbstractMDFObjectProxy) {
        if (!proxies(_reference).contains(element)) {
          proxies(_reference).add((AbstractMDFObjectProxy) element);
        }
        return;
      }
      link(_reference, (MDFObject) element, index);
    }

    @Override
    public MDFObject remove(int index) {
      MDFObject target = get(index);
      unlink(_reference, target, false);
      return target;
    }

    @Override
    public MDFObject set(int index, Object element) {
      MDFObject old = remove(index);
      link(_reference, (MDFObject) element, index);
      return old;
    }

    /** Removes a target, or a proxy (of a target not in the model) held by the list. */
    @Override
    public boolean remove(Object element) {
      if (element instanceof AbstractMDFObjectProxy) {
        return _proxies.getOrDefault(_reference, new ArrayList<>()).remove(element);
      }
      return super.remove(element);
    }

    /** The targets and the proxies of targets not in the model. */
    @Override
    public int getEstimatedSize() {
      return size() + _proxies.getOrDefault(_reference, Collections.emptyList()).size();
    }

    /** Over a snapshot of the targets followed by the proxies. */
    @Override
    public ListIterator<Object> internalListIterator() {
      List<Object> all = new ArrayList<>(this);
      all.addAll(_proxies.getOrDefault(_reference, Collections.emptyList()));
      return all.listIterator();
    }

    @Override
    public boolean hasProxies() {
      return !_proxies.getOrDefault(_reference, Collections.emptyList()).isEmpty();
    }

    @Override
    public boolean hasInvisibleProxies() {
      return _proxies.getOrDefault(_reference, Collections.emptyList()).stream()
          .anyMatch(MDFNoReadAccessProxy.class::isInstance);
    }

    @Override
    public void removeProxy(String xmiId) {
      _proxies.getOrDefault(_reference, new ArrayList<>()).removeIf(p -> Objects.equals(xmiId, p.getXmiid()));
    }
  }

  /** The proxies (targets not in the model) of the reference (a live internal list). */
  List<AbstractMDFObjectProxy> proxies(MetaReference reference) {
    return _proxies.computeIfAbsent(reference, r -> new ArrayList<>());
  }

  private static boolean isOfKinds(MetaReference reference, EnumSet<MDFReferenceIteratorKind> kinds) {
    for (MDFReferenceIteratorKind kind : kinds) {
      switch (kind) {
        case ALL:
          return true;
        case ALL_ASSOCIATIONS:
          if (!reference.isChildren() && !reference.isParent()) {
            return true;
          }
          break;
        case COMPOSITE_CHILDREN:
          if (reference.isChildren()) {
            return true;
          }
          break;
        case COMPOSITE_PARENT:
          if (reference.isParent()) {
            return true;
          }
          break;
        case INSTANCE_OF:
          if (reference.isToSourceIsTypeOf()) {
            return true;
          }
          break;
        default:
          if (reference.isToTargetIsTypeOf()) {
            return true;
          }
      }
    }
    return false;
  }

  /**
   * The references of the kinds, each with a snapshot of its targets; as in the host, references
   * without targets are included (their target is null or an empty list).
   */
  private List<MDFReference> references(EnumSet<MDFReferenceIteratorKind> kinds) {
    List<MDFReference> references = new ArrayList<>();
    for (MetaReference reference : _metaClass.getAllReferences()) {
      if (isOfKinds(reference, kinds)) {
        references.add(new Reference(reference, new ArrayList<>(_links.getOrDefault(reference, Collections.emptyList()))));
      }
    }
    return references;
  }

  @Override
  public Iterable<MDFReference> mdfReferences(MDFReferenceIteratorKind kind) {
    return references(EnumSet.of(kind));
  }

  @Override
  public Iterable<MDFReference> mdfReferences(MDFReferenceIteratorKind kind, boolean resolve) {
    return references(EnumSet.of(kind));
  }

  @Override
  public Iterable<MDFReference> mdfReferences(EnumSet<MDFReferenceIteratorKind> kinds) {
    return references(kinds);
  }

  @Override
  public Iterable<MDFReference> mdfReferences(EnumSet<MDFReferenceIteratorKind> kinds, boolean resolve) {
    return references(kinds);
  }

  @Override
  public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind kind) {
    return references(EnumSet.of(kind)).iterator();
  }

  @Override
  public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind kind, boolean resolve) {
    return references(EnumSet.of(kind)).iterator();
  }

  @Override
  public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> kinds) {
    return references(kinds).iterator();
  }

  @Override
  public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> kinds, boolean resolve) {
    return references(kinds).iterator();
  }

  /** The references of the kinds with their targets and the proxies of targets not in the model. */
  @Override
  public Iterator<MDFInternalReference> mdfCreateInternalReferenceIterator(EnumSet<MDFReferenceIteratorKind> kinds) {
    List<MDFInternalReference> references = new ArrayList<>();
    for (MetaReference reference : _metaClass.getAllReferences()) {
      List<Object> targets = new ArrayList<>(_links.getOrDefault(reference, Collections.emptyList()));
      targets.addAll(_proxies.getOrDefault(reference, Collections.emptyList()));
      if (!targets.isEmpty() && isOfKinds(reference, kinds)) {
        references.add(new InternalReference(reference, targets));
      }
    }
    return references.iterator();
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void mdfGetReferences(Map<?, ?> references) {
    mdfGetReferencesInternal((Map) references);
  }

  /**
   * The set references by qualified name ("Class.role"): the target (or list of targets), proxies of targets not
   * in the model included.
   */
  @Override
  public Map<String, Object> mdfGetReferencesInternal(Map<String, Object> references) {
    for (MetaReference reference : _metaClass.getAllReferences()) {
      List<Object> targets = new ArrayList<>(_links.getOrDefault(reference, Collections.emptyList()));
      targets.addAll(_proxies.getOrDefault(reference, Collections.emptyList()));
      if (!targets.isEmpty()) {
        references.put(reference.getQualifiedName(), reference.isToTargetMultiple() ? targets : targets.get(0));
      }
    }
    return references;
  }

  /** A set reference of this object with a snapshot of its targets. */
  private final class Reference implements MDFReference {

    private final MetaReference _reference;

    private final List<MDFObject> _targets;

    Reference(MetaReference reference, List<MDFObject> targets) {
      _reference = reference;
      _targets = targets;
    }

    @Override
    public Iterator<MDFObject> iterator() {
      return _targets.iterator();
    }

    @Override
    public MDFRelationInfo getRelationInfo() {
      return _reference;
    }

    @Override
    public String getRoleName() {
      return _reference.getName();
    }

    @Override
    public String getRoleNameFullyQualified() {
      return _reference.getQualifiedName();
    }

    @Override
    public String getOppositeRoleName() {
      return _reference.getOppositeRoleName();
    }

    @Override
    public MDFObject getSource() {
      return _self;
    }

    @Override
    public Object getTarget() {
      return _reference.isToTargetMultiple() ? _targets : _targets.isEmpty() ? null : _targets.get(0);
    }

    @Override
    public Collection<MDFObject> asCollection() {
      return _targets;
    }

    @Override
    public String toString() {
      return getRoleNameFullyQualified() + _targets;
    }
  }

  /** A reference of this object with its targets, proxies included. */
  private static final class InternalReference implements MDFInternalReference {

    private final MetaReference _reference;

    private final List<Object> _targets;

    InternalReference(MetaReference reference, List<Object> targets) {
      _reference = reference;
      _targets = targets;
    }

    @Override
    public Iterator<Object> iterator() {
      return _targets.iterator();
    }

    @Override
    public MDFRelationInfo getRelationInfo() {
      return _reference;
    }

    @Override
    public Object getTarget() {
      return _reference.isToTargetMultiple() ? _targets : _targets.isEmpty() ? null : _targets.get(0);
    }
  }

  // ---- containment

  @Override
  public MDFObject refImmediateComposite() {
    MetaReference parentReference = parentReference();
    return parentReference == null ? null : _links.get(parentReference).get(0);
  }

  /** The set reference to the parent, or null. */
  private MetaReference parentReference() {
    for (Map.Entry<MetaReference, List<MDFObject>> entry : _links.entrySet()) {
      if (entry.getKey().isParent() && !entry.getValue().isEmpty()) {
        return entry.getKey();
      }
    }
    return null;
  }

  @Override
  public String mdfGetImmediateCompositeAttribute() {
    MetaReference parentReference = parentReference();
    return parentReference == null ? null : parentReference.getOppositeRoleName();
  }

  @Override
  public MDFRelationInfo mdfGetImmediateCompositeRelationInfo() {
    return parentReference();
  }

  @Override
  public Stream<MDFObject> children() {
    List<MDFObject> children = new ArrayList<>();
    for (MetaReference reference : _metaClass.getAllReferences()) {
      if (reference.isChildren()) {
        children.addAll(_links.getOrDefault(reference, Collections.emptyList()));
      }
    }
    return children.stream();
  }

  @Override
  public Stream<MDFObject> subtree() {
    List<MDFObject> subtree = new ArrayList<>();
    collectSubtree(subtree);
    return subtree.stream();
  }

  private void collectSubtree(List<MDFObject> subtree) {
    subtree.add(_self);
    children().forEach(child -> of(child).collectSubtree(subtree));
  }

  @Override
  public Stream<MDFObject> pathToRoot() {
    List<MDFObject> path = new ArrayList<>();
    for (MDFObject current = _self; current != null; current = current.refImmediateComposite()) {
      path.add(current);
    }
    return path.stream();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends MDFObject> T findFirstParentInHierarchy(Class<T> parentClass) {
    return (T) pathToRoot().skip(1).filter(parentClass::isInstance).findFirst().orElse(null);
  }

  @Override
  public Set<MDFObject> mdfGetElementContents() {
    return children().collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Override
  public Set<MDFObject> mdfGetLoadedElementContents() {
    return mdfGetElementContents();
  }

  @Override
  public boolean mdfContainsInvisbleElementContents() {
    return false;
  }

  @Override
  public boolean mdfContainsInvisibleNonVersionRootChildren() {
    return false;
  }

  /** Whether this object is a root of the model: it has no parent and its metaclass cannot have one. */
  @Override
  public boolean mdfIsModelRoot() {
    return refImmediateComposite() == null && _metaClass.getAllReferences().stream().noneMatch(MetaReference::isParent);
  }

  /** No abstractions here. */
  @Override
  public Collection<MDFObject> mdfGetAbstractions() {
    return Collections.emptyList();
  }

  // ---- deleting and detaching

  /** Deletes this object and everything it contains (the contained objects first). */
  @Override
  public void refDelete() {
    if (_removed) {
      return;
    }
    checkChangeable();
    List<MDFObject> subtree = subtree().collect(Collectors.toList());
    _package.fireRootDelete(this);
    Collections.reverse(subtree);
    for (MDFObject element : subtree) {
      of(element).deleteAlone();
    }
  }

  private void deleteAlone() {
    for (MetaReference reference : new ArrayList<>(_links.keySet())) {
      for (MDFObject target : new ArrayList<>(_links.get(reference))) {
        unlink(reference, target, false);
      }
    }
    _proxies.clear();
    _removed = true;
    disposeOwnContainer();
    _package.removed(this);
  }

  /** Deleting in context is plain deleting here. */
  @Override
  public void mdfDeleteInContext() {
    refDelete();
  }

  /** Cuts the links of this object and takes it out of the package, without events. */
  @Override
  public void mdfDetach() {
    if (_removed) {
      return;
    }
    for (Map.Entry<MetaReference, List<MDFObject>> entry : _links.entrySet()) {
      MetaReference opposite = entry.getKey().getOppositeRelationInfo();
      for (MDFObject target : entry.getValue()) {
        of(target).targets(opposite).remove(_self);
      }
      entry.getValue().clear();
    }
    _removed = true;
    disposeOwnContainer();
    _package.detached(this);
  }

  @Override
  public boolean mdfIsRemoved() {
    return _removed;
  }

  @Override
  public boolean refIsRemoved() {
    return _removed;
  }

  @Override
  public boolean isScheduledForRemove() {
    return false;
  }

  // ---- cloning

  /**
   * Clones this object (and, if the environment says so, its contained objects and attribute
   * values) into the environment's destination package and records original to clone; the
   * environment's clone is this object's clone. Relations are cloned too if the environment says so.
   */
  @Override
  public ICloneEnvironment mdfClone(ICloneEnvironment cloneEnvironment) {
    CloneEnvironment environment = (CloneEnvironment) cloneEnvironment;
    environment._clone = cloneTree(environment);
    if (environment._cloneRelations && environment._clone != null) {
      cloneRelations(environment);
    }
    return environment;
  }

  private MDFObject cloneTree(CloneEnvironment environment) {
    if (environment.getArtifactCloneCallback() != null
        && environment.getArtifactCloneCallback().cloneArtifact(_self) == ArtifactCloneKindEnum.NONE) {
      return null;
    }
    OutermostPackage destination = environment._destinationOutermostPackage != null
        ? (OutermostPackage) environment._destinationOutermostPackage : _package;
    String uuid = environment._preserveElementUUIDs ? _uuid : null;
    if (uuid == null && environment._preserveContextUUID && _uuid != null) {
      ComposedUUID composed = new ComposedUUID();
      composed.setContextUUID(composedUUID().getContextUUID());
      composed.setObjectUUID(UUIDFactory.createUUID());
      uuid = composed.toString();
    }
    ModelObject clone = destination.newObject(destination.getMetaModel().getClass(_metaClass.getName()),
        environment._preserveXMIIDs ? _xmiId : null, uuid);
    if (environment._withAttributes) {
      for (MDFAttributeInfo attribute : _metaClass.getAllAttributeInfos()) {
        if (_values.containsKey(attribute.getName()) && !attribute.isVolatile()
            && (environment._copyContextAttributes || !attribute.isContextAttribute())
            && clone._metaClass.getFeature(attribute.getName()) instanceof MDFAttributeInfo) {
          clone.setFeature(attribute, copyValue(_values.get(attribute.getName())), null, false);
        }
      }
    }
    environment._originalToClone.put(_self, clone._self);
    if (_metaClass.isFile() && clone._metaClass.isFile()
        && environment._fileCloningStrategy != CloneEnvironment.FileCloningStrategy.none) {
      environment.getOriginalFileToClone().put((MDFFile) _self, (MDFFile) clone._self);
    }
    if (environment._withChildren) {
      for (MetaReference reference : _metaClass.getAllReferences()) {
        if (reference.isChildren()) {
          for (MDFObject child : new ArrayList<>(targets(reference))) {
            MDFObject childClone = of(child).cloneTree(environment);
            if (childClone != null) {
              clone.link(reference, childClone, -1);
            }
          }
        }
      }
    }
    return clone._self;
  }

  private static Object copyValue(Object value) {
    return value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value;
  }

  /**
   * Clones the non-composite relations of all originals recorded in the environment: between two
   * clones the relation is set; to an object not cloned (an external relation) it is recorded (in
   * the external relations, and as an open association end if the environment asks so; where the
   * bundle's lock rule needs no lock of the target, also as a relation whose target needs no lock)
   * and, if external relations (or those whose target needs no lock) are copied within one package,
   * set from the clone to the original target when the target can have one more source.
   */
  @Override
  public void cloneRelations(ICloneEnvironment cloneEnvironment) {
    CloneEnvironment environment = (CloneEnvironment) cloneEnvironment;
    for (Map.Entry<MDFObject, MDFObject> entry : new ArrayList<>(environment._originalToClone.entrySet())) {
      ModelObject original = of(entry.getKey());
      ModelObject clone = of(entry.getValue());
      for (MetaReference reference : original._metaClass.getAllReferences()) {
        if (reference.isChildren() || reference.isParent()) {
          continue;
        }
        MDFFeatureInfo cloneFeature = clone._metaClass.getFeature(reference.getName());
        if (!(cloneFeature instanceof MetaReference)) {
          continue;
        }
        MetaReference cloneReference = (MetaReference) cloneFeature;
        for (MDFObject target : new ArrayList<>(original.targets(reference))) {
          MDFObject targetClone = environment._originalToClone.get(target);
          if (targetClone != null) {
            if (!environment._onlyFillOpenAssociationSet) {
              clone.link(cloneReference, targetClone, -1);
            }
            continue;
          }
          String role = reference.getName();
          if (environment._fillOpenAssociationsSet || environment._onlyFillOpenAssociationSet) {
            environment._openAssociationMap.computeIfAbsent(original._self, k -> new LinkedHashSet<>()).add(role);
          }
          environment._allExternalRelations.put(original._self, role);
          boolean targetNeedsNoLock = !MDFAccessUtility.detectAllNecessaryLocks(original._self, target, role).contains(MDFAccessUtility.Lock.TARGET);
          if (targetNeedsNoLock) {
            environment._relationsSetByTargetNeedNoLock.computeIfAbsent(original._self, k -> new LinkedHashSet<>()).add(role);
          }
          boolean copy = !environment._onlyFillOpenAssociationSet
              && (environment._copyExternalRelations || environment._copyExternalRelationsIfTargetNeedsNoLock && targetNeedsNoLock)
              && !environment.ignoreExternalRelation(role)
              && (environment._copyIsTypeOfRelations || !reference.isToTargetIsTypeOf())
              && clone._package == original._package && reference.isToSourceMultiple()
              && (environment.getRelationCloneCallback() == null
                  || environment.getRelationCloneCallback().cloneExternalRelation(original._self, target, role));
          if (copy) {
            clone.link(cloneReference, target, -1);
          }
        }
      }
    }
  }

  // ---- reuse containers (only in packages that have them switched on)

  /** The container whose root this object is goes away with it. */
  private void disposeOwnContainer() {
    if (_container != null && _container.mdfGetRoot() == _self && _container.mdfGetParentContainer() != null) {
      _container.dispose();
    }
  }

  @Override
  public MContainer<?> mdfGetMDFContainer() {
    return _container;
  }

  @Override
  public boolean mdfIsMDFContainerRoot() {
    return _uuid != null && composedUUID().isRoot();
  }

  @Override
  public boolean mdfIsPossibleMDFContainerRoot() {
    return false;
  }

  /** The object's container does not change here. */
  @Override
  public void morphToInstance(MContainerInstance<?> containerInstance) {
    // nothing changed
  }

  /** The containers of related objects do not change here. */
  @Override
  public void updateMDFContainerOfRelatedObjects(MContainer<?> container) {
    // nothing changed
  }

  /** Whether the other object has the same version id (a reuse of the same versioned object). */
  @Override
  public boolean isReuseOf(MDFObject other) {
    return other != null && other != _self && _uuid != null && Objects.equals(mdfGetVersionID(), other.mdfGetVersionID());
  }

  @Override
  public boolean checkForReuseInHierarchyWithPassedResult(MDFObject potentialChild) {
    return potentialChild.pathToRoot().anyMatch(parent -> parent != potentialChild && isReuseOf(parent));
  }

  @Override
  public boolean isDerivative() {
    return false;
  }

  /** The nearest container root above or at this object; null if there is none. */
  @Override
  public MDFObject getVersionedArtifact() {
    return pathToRoot().filter(MDFObject::mdfIsMDFContainerRoot).findFirst().orElse(null);
  }

  @Override
  public boolean mdfIsContextFreezingPoint() {
    return _contextFreezingPoint;
  }

  @Override
  public void mdfSetContextFreezingPoint(boolean contextFreezingPoint) {
    _contextFreezingPoint = contextFreezingPoint;
  }

  @Override
  public boolean mdfIsContextFreezingPointAttribute(String attributeName) {
    return false;
  }

  @Override
  public Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits() {
    return reuseUnitsAggregating(MDFTag.RU_CORE_AGGREGATION);
  }

  @Override
  public Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits() {
    return reuseUnitsAggregating(MDFTag.RU_BOUNDARY_AGGREGATION);
  }

  /** The reuse units whose references with the tag hold this object. */
  private Collection<MDFReuseUnit> reuseUnitsAggregating(MDFTag tag) {
    Set<MDFReuseUnit> reuseUnits = new LinkedHashSet<>();
    for (MetaReference reference : _metaClass.getAllReferences()) {
      if (reference.getOppositeRelationInfo().getReferencedEnd().hasTag(tag)) {
        for (MDFObject source : _links.getOrDefault(reference, Collections.emptyList())) {
          if (source instanceof MDFReuseUnit) {
            reuseUnits.add((MDFReuseUnit) source);
          }
        }
      }
    }
    return reuseUnits;
  }

  @Override
  public MDFObject mdfGetIntegrationTargetCandidate() {
    return _integrationTargetCandidate;
  }

  @Override
  public void mdfSetIntegrationTargetCandidate(MDFObject candidate) {
    _integrationTargetCandidate = candidate;
  }

  @Override
  public MDFObjectWrapper wrap() {
    if (_wrapper == null || !Objects.equals(_wrapper.getUuid(), _uuid)
        || !Objects.equals(_wrapper.getXmiid(), _xmiId)) {
      _wrapper = wrapUncached();
    }
    return _wrapper;
  }

  @Override
  public MDFObjectWrapper wrapUncached() {
    return new Wrapper(_package, _self, _uuid, _xmiId);
  }

  /** Identifies an object by UUID and XMI-ID; the artifact is looked up again by XMI-ID if removed. */
  static final class Wrapper implements MDFObjectWrapper {

    private final OutermostPackage _package;

    private final MDFObject _artifact;

    private final String _uuid;

    private final String _xmiid;

    Wrapper(OutermostPackage outermostPackage, MDFObject artifact, String uuid, String xmiid) {
      _package = outermostPackage;
      _artifact = artifact;
      _uuid = uuid;
      _xmiid = xmiid;
    }

    @Override
    public MDFObject getArtifact() {
      if (_artifact.mdfIsRemoved()) {
        MDFObject current = _package.getElementByXmiId(_xmiid);
        if (current != null) {
          return current;
        }
      }
      return _artifact;
    }

    @Override
    public String getUuid() {
      return _uuid;
    }

    @Override
    public String getXmiid() {
      return _xmiid;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof Wrapper && Objects.equals(_uuid, ((Wrapper) obj)._uuid)
          && Objects.equals(_xmiid, ((Wrapper) obj)._xmiid);
    }

    @Override
    public int hashCode() {
      return Objects.hash(_uuid, _xmiid);
    }

    @Override
    public String toString() {
      return "Wrapper[" + _xmiid + ", " + _uuid + "]";
    }
  }

  // ---- status flags, check-out, locks, access and scope

  private boolean flag(int mask) {
    return (_flags & mask) == mask;
  }

  private void setFlag(int mask, boolean value) {
    int old = _flags;
    _flags = value ? _flags | mask : _flags & ~mask;
    if (old != _flags) {
      _package.fireFlagChange(this);
    }
  }

  @Override
  public int getObjectStatusFlags() {
    return _flags;
  }

  @Override
  public void setObjectStatusFlags(int flags) {
    if (_flags != flags) {
      _flags = flags;
      _package.fireFlagChange(this);
    }
  }

  @Override
  public boolean isCheckedout() {
    return flag(CHECKED_OUT);
  }

  @Override
  public boolean mdfIsCheckedOut() {
    return flag(CHECKED_OUT);
  }

  @Override
  public void setCheckoutStatus(boolean checkedOut) {
    setFlag(CHECKED_OUT, checkedOut);
  }

  /**
   * Auto-lock ({@link IAutoLockable}): an object that is not checked out gets checked out; while
   * check-in states and locks are ignored, its missing check-out is recorded instead.
   */
  public void addMissingCheckOutState() {
    if (isCheckedout()) {
      return;
    }
    if (_package.getIgnoreCheckInStatesAndLocksResult() != null) {
      _package.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(wrap(), ModifiableState.CHECKED_OUT);
    }
    else {
      setCheckoutStatus(true);
    }
  }

  @Override
  public boolean isCheckedoutInDatabase() {
    return flag(CHECKED_OUT_IN_DB);
  }

  @Override
  public boolean mdfIsCheckedOutInDB() {
    return flag(CHECKED_OUT_IN_DB);
  }

  @Override
  public void setDBCheckoutStatus(boolean checkedOutInDatabase) {
    setFlag(CHECKED_OUT_IN_DB, checkedOutInDatabase);
  }

  @Override
  public boolean isLocked() {
    return flag(LOCKED);
  }

  @Override
  public void setLockStatus(boolean locked) {
    setFlag(LOCKED, locked);
  }

  @Override
  public boolean isSharedLocked() {
    return flag(SHARED_LOCKED);
  }

  @Override
  public void setSharedLockStatus(boolean sharedLocked) {
    setFlag(SHARED_LOCKED, sharedLocked);
  }

  @Override
  public boolean isNewestRevision() {
    return flag(NEWEST_REVISION);
  }

  @Override
  public boolean mdfIsNewestRevision() {
    return flag(NEWEST_REVISION);
  }

  @Override
  public void setNewestRevisionStatus(boolean newestRevision) {
    setFlag(NEWEST_REVISION, newestRevision);
  }

  @Override
  public boolean isRecreatedLocally() {
    return flag(RECREATED_LOCALLY);
  }

  @Override
  public boolean mdfIsRecreatedLocally() {
    return flag(RECREATED_LOCALLY);
  }

  @Override
  public void setRecreatedLocallyStatus(boolean recreatedLocally) {
    setFlag(RECREATED_LOCALLY, recreatedLocally);
  }

  @Override
  public boolean isInScope() {
    return flag(IN_SCOPE);
  }

  @Override
  public boolean mdfIsInScope() {
    return flag(IN_SCOPE);
  }

  @Override
  public void setInScope(boolean inScope) {
    setFlag(IN_SCOPE, inScope);
  }

  @Override
  public boolean isOutOfScopeNavigable() {
    return flag(OUT_OF_SCOPE_NAVIGABLE);
  }

  @Override
  public boolean mdfIsOutOfScopeNavigable() {
    return flag(OUT_OF_SCOPE_NAVIGABLE);
  }

  @Override
  public void setOutOfScopeNavigable(boolean outOfScopeNavigable) {
    setFlag(OUT_OF_SCOPE_NAVIGABLE, outOfScopeNavigable);
  }

  @Override
  public boolean hasInvisibleReuse() {
    return flag(INVISIBLE_REUSE);
  }

  @Override
  public void setInvisibleReuse(boolean invisibleReuse) {
    setFlag(INVISIBLE_REUSE, invisibleReuse);
  }

  @Override
  public boolean hasHiddenChildrenChanged() {
    return flag(HIDDEN_CHILDREN_CHANGED);
  }

  @Override
  public boolean isChanged() {
    return flag(CHANGED);
  }

  @Override
  public void setChanged(boolean changed) {
    setFlag(CHANGED, changed);
  }

  @Override
  public void setDisabledCheckAccessStatus(boolean disabledCheckAccess) {
    setFlag(DISABLED_CHECK_ACCESS, disabledCheckAccess);
  }

  @Override
  public boolean refIsNewObject() {
    return flag(NEW);
  }

  @Override
  public boolean refIsLockedByAnyUser() {
    return flag(LOCKED) || flag(SHARED_LOCKED);
  }

  @Override
  public boolean refIsLockedByCurrentUser() {
    return flag(LOCKED);
  }

  @Override
  public boolean refIsSharedLockedByCurrentUser() {
    return flag(SHARED_LOCKED);
  }

  /** There is no other user. */
  @Override
  public boolean refIsSharedLockedByOtherUser() {
    return false;
  }

  /** Allowed unless removed, read-only, or not checked out while the package checks access. */
  @Override
  public boolean refIsAllowedToChange() {
    return !_removed && !mdfIsReadOnlyArtifact() && (!_package.isCheckAccess() || isCheckedout());
  }

  @Override
  public boolean mdfIsReadOnlyArtifact() {
    return _package.mdfGetReadOnlyArtifacts().contains(_self);
  }

  @Override
  public boolean hasReadAccess() {
    return true;
  }

  @Override
  public boolean hasReadAccess(String featureName) {
    return true;
  }

  @Override
  public boolean hasWriteAccess() {
    return refIsAllowedToChange();
  }

  @Override
  public boolean hasWriteAccess(String featureName) {
    return refIsAllowedToChange();
  }

  @Override
  public void invalidateRightsManagementCache() {
    // no rights cache
  }

  @Override
  public MDFObjectProxyKind mdfGetMDFObjectProxyKind() {
    return null;
  }

  // ---- listeners

  @Override
  public void addMDFFeatureListener(MDFFeatureListener listener) {
    _listeners.add(listener);
  }

  @Override
  public void removeMDFFeatureListener(MDFFeatureListener listener) {
    _listeners.remove(listener);
  }

  List<MDFFeatureListener> getListeners() {
    return _listeners;
  }

  // ---- state written and read by the outermost package's serialization

  Map<String, Object> storedValues() {
    return _values;
  }

  Map<MetaReference, List<MDFObject>> links() {
    return _links;
  }

  void initFlags(int flags) {
    _flags = flags;
  }

  // ---- reuse units (metaclasses marked as reuse units)

  /** The objects held by references tagged RU_CORE_AGGREGATION (a live collection). */
  public Collection<MDFObject> mdfGetReuseUnitCore() {
    return new AggregationCollection(MDFTag.RU_CORE_AGGREGATION);
  }

  /** The objects held by references tagged RU_BOUNDARY_AGGREGATION (a live collection). */
  public Collection<MDFObject> mdfGetReuseUnitBoundary() {
    return new AggregationCollection(MDFTag.RU_BOUNDARY_AGGREGATION);
  }

  /**
   * The live collection of the targets of the references tagged with the aggregation tag: adding
   * links through the first such reference that takes the object, removing unlinks it.
   */
  private final class AggregationCollection extends AbstractCollection<MDFObject> {

    private final MDFTag _tag;

    AggregationCollection(MDFTag tag) {
      _tag = tag;
    }

    private List<MetaReference> references() {
      return _metaClass.getAllReferences().stream().filter(r -> r.getReferencedEnd().hasTag(_tag))
          .collect(Collectors.toList());
    }

    private List<MDFObject> snapshot() {
      Set<MDFObject> result = new LinkedHashSet<>();
      for (MetaReference reference : references()) {
        result.addAll(_links.getOrDefault(reference, Collections.emptyList()));
      }
      return new ArrayList<>(result);
    }

    @Override
    public Iterator<MDFObject> iterator() {
      return new SnapshotIterator(snapshot(), this::remove);
    }

    @Override
    public int size() {
      return snapshot().size();
    }

    @Override
    public boolean add(MDFObject object) {
      if (contains(object)) {
        return false;
      }
      for (MetaReference reference : references()) {
        if (of(object) != null && of(object)._metaClass.isSubtypeOf(reference.getType())) {
          link(reference, object, -1);
          return true;
        }
      }
      throw new IllegalArgumentException(object + " cannot be aggregated by " + ModelObject.this);
    }

    @Override
    public boolean remove(Object object) {
      boolean removed = false;
      for (MetaReference reference : references()) {
        if (_links.getOrDefault(reference, Collections.emptyList()).contains(object)) {
          unlink(reference, (MDFObject) object, false);
          removed = true;
        }
      }
      return removed;
    }
  }

  /** Iterates over a snapshot; remove() removes the last element through the given action. */
  private static final class SnapshotIterator implements Iterator<MDFObject> {

    private final Iterator<MDFObject> _iterator;

    private final Predicate<Object> _remove;

    private MDFObject _last;

    SnapshotIterator(List<MDFObject> snapshot, Predicate<Object> remove) {
      _iterator = snapshot.iterator();
      _remove = remove;
    }

    @Override
    public boolean hasNext() {
      return _iterator.hasNext();
    }

    @Override
    public MDFObject next() {
      _last = _iterator.next();
      return _last;
    }

    @Override
    public void remove() {
      if (_last == null) {
        throw new IllegalStateException();
      }
      _remove.test(_last);
      _last = null;
    }
  }

  /**
   * The live collection of the children that pass the filter: adding contains the object here
   * (through the first children reference that takes it), removing takes it out of this parent.
   */
  private final class ChildCollection extends AbstractCollection<MDFObject> {

    private final Predicate<MDFObject> _filter;

    ChildCollection(Predicate<MDFObject> filter) {
      _filter = filter;
    }

    private List<MDFObject> snapshot() {
      return children().filter(_filter).collect(Collectors.toList());
    }

    @Override
    public Iterator<MDFObject> iterator() {
      return new SnapshotIterator(snapshot(), this::remove);
    }

    @Override
    public int size() {
      return snapshot().size();
    }

    @Override
    public boolean add(MDFObject object) {
      if (object.refImmediateComposite() == _self) {
        return false;
      }
      if (!contain(object)) {
        throw new IllegalArgumentException(ModelObject.this + " cannot contain " + object);
      }
      return true;
    }

    @Override
    public boolean remove(Object object) {
      if (!(object instanceof MDFObject) || ((MDFObject) object).refImmediateComposite() != _self) {
        return false;
      }
      of(object).unlinkParent();
      return true;
    }
  }

  /** Contains the object here through the first children reference that takes it; false if none does. */
  boolean contain(MDFObject child) {
    ModelObject other = of(child);
    for (MetaReference reference : _metaClass.getAllReferences()) {
      if (reference.isChildren() && other != null && other._metaClass.isSubtypeOf(reference.getType())) {
        link(reference, child, -1);
        return true;
      }
    }
    return false;
  }

  /** The reuse units among the children. */
  public Collection<MDFReuseUnit> mdfGetContainedReuseUnits() {
    return children().filter(MDFReuseUnit.class::isInstance).map(MDFReuseUnit.class::cast)
        .collect(Collectors.toList());
  }

  /** The core integration assigned to this reuse unit, or null. */
  public MDFReuseUnitCoreIntegration mdfGetCoreIntegration() {
    return assignedIntegration(MDFReuseUnitCoreIntegration.class);
  }

  /** The boundary integration assigned to this reuse unit, or null. */
  public MDFReuseUnitBoundaryIntegration mdfGetBoundaryIntegration() {
    return assignedIntegration(MDFReuseUnitBoundaryIntegration.class);
  }

  private <T extends MDFReuseUnitIntegration> T assignedIntegration(Class<T> kind) {
    for (List<MDFObject> targets : _links.values()) {
      for (MDFObject target : targets) {
        if (kind.isInstance(target) && kind.cast(target).mdfGetAssignedReuseUnit() == _self) {
          return kind.cast(target);
        }
      }
    }
    return null;
  }

  // ---- integrations (metaclasses marked as core or boundary integrations or their owners)

  /** The single-valued association of an integration to a reuse unit class, or null. */
  private MetaReference assignedReuseUnitReference() {
    for (MetaReference reference : _metaClass.getAllReferences()) {
      if (!reference.isChildren() && !reference.isParent() && !reference.isToTargetMultiple()
          && reference.getType().isReuseUnit()) {
        return reference;
      }
    }
    return null;
  }

  /** The reuse unit this integration is assigned to, or null. */
  public MDFReuseUnit mdfGetAssignedReuseUnit() {
    MetaReference reference = assignedReuseUnitReference();
    Object target = reference == null ? null : relationValue(reference);
    return target instanceof MDFReuseUnit ? (MDFReuseUnit) target : null;
  }

  /** The core artifacts to integrate: this integration's children (a live collection). */
  public Collection<MDFObject> mdfGetCoreArtifactsToIntegrate() {
    return new ChildCollection(o -> true);
  }

  /** The boundary artifacts to integrate: this integration's children (a live collection). */
  public Collection<MDFObject> mdfGetBoundaryArtifactsToIntegrate() {
    return new ChildCollection(o -> true);
  }

  /** The boundary integrations among this owner's children (a live collection). */
  public Collection<MDFObject> mdfGetBoundaryIntegrations() {
    return new ChildCollection(MDFReuseUnitBoundaryIntegration.class::isInstance);
  }

  // ---- origin, trace and reuse of reuse units

  /**
   * The reuse unit this one succeeds: with a trace role, the trace's target if it is another reuse
   * unit; without one, another reuse unit with the same version id; null if none.
   */
  public MDFReuseUnit mdfGetOriginReuseUnit() {
    String traceRole = _metaClass.getTraceRole();
    if (traceRole != null) {
      Object trace = mdfGetValue(traceRole);
      return trace instanceof MDFReuseUnit && trace != _self ? (MDFReuseUnit) trace : null;
    }
    for (MDFObject other : _package.getReusesByUUID(mdfGetVersionID())) {
      if (other != _self && other instanceof MDFReuseUnit) {
        return (MDFReuseUnit) other;
      }
    }
    return null;
  }

  public boolean mdfHasInaccessibleOrigin() {
    return false;
  }

  /** Whether the trace reference (if the class has one) is set. */
  public boolean mdfHasTraceAssignment() {
    String traceRole = _metaClass.getTraceRole();
    return traceRole != null && mdfGetValue(traceRole) != null;
  }

  /** Reuses the reuse unit in its own package (see the variant with an environment). */
  public MDFReuseUnit mdfCloneReuseUnit(MDFReuseUnitCoreIntegrationOwner coreIntegrationOwner,
      MDFReuseUnitBoundaryIntegrationOwner boundaryIntegrationOwner, boolean verifyCheckedIn, boolean flag) {
    return mdfCloneReuseUnit(coreIntegrationOwner, boundaryIntegrationOwner, CloneEnvironment.reuse(_package),
        verifyCheckedIn);
  }

  /**
   * Reuses this reuse unit: clones it (with the reuse units it contains) into the core integration
   * owner, and the core and boundary artifacts of all these units (with their subtrees) into a new
   * core and boundary integration of the owners, assigned to the clone; the clones' core and
   * boundary point to the cloned artifacts, other relations are cloned as the environment says, and
   * the clone's trace (if its class has one) points to this unit. With verifyCheckedIn a checked-out
   * unit or artifact is refused (MDFReuseUnitCheckoutStateViolationException) before anything is
   * cloned.
   */
  public MDFReuseUnit mdfCloneReuseUnit(MDFReuseUnitCoreIntegrationOwner coreIntegrationOwner,
      MDFReuseUnitBoundaryIntegrationOwner boundaryIntegrationOwner, CloneEnvironment cloneEnvironment,
      boolean verifyCheckedIn) {
    List<ModelObject> units = subtree().filter(MDFReuseUnit.class::isInstance).map(ModelObject::of)
        .collect(Collectors.toList());
    Set<MDFObject> core = new LinkedHashSet<>();
    Set<MDFObject> boundary = new LinkedHashSet<>();
    for (ModelObject unit : units) {
      core.addAll(unit.mdfGetReuseUnitCore());
      boundary.addAll(unit.mdfGetReuseUnitBoundary());
    }
    boundary.removeAll(core);
    if (verifyCheckedIn) {
      Stream.of(units.stream().map(ModelObject::self), core.stream(), boundary.stream()).flatMap(s -> s)
          .filter(MDFObject::isCheckedout).findFirst().ifPresent(checkedOut -> {
            throw new com.elredor.generalStore.model.MDFReuseUnitCheckoutStateViolationException(
                checkedOut + " is checked out", mdfGetName());
          });
    }
    MDFObject clone = cloneTree(cloneEnvironment);
    cloneEnvironment._clone = clone;
    List<MDFObject> coreClones = cloneTops(core, cloneEnvironment);
    List<MDFObject> boundaryClones = cloneTops(boundary, cloneEnvironment);
    Map<MDFObject, MDFObject> originalToClone = cloneEnvironment._originalToClone;
    for (ModelObject unit : units) {
      ModelObject unitClone = of(originalToClone.get(unit._self));
      for (MetaReference reference : unit._metaClass.getAllReferences()) {
        if (reference.isRUAggregation()) {
          for (MDFObject target : unit.targets(reference)) {
            if (originalToClone.containsKey(target)) {
              unitClone.link(reference, originalToClone.get(target), -1);
            }
          }
        }
      }
    }
    if (cloneEnvironment._cloneRelations) {
      cloneRelations(cloneEnvironment);
    }
    if (coreIntegrationOwner != null) {
      of(coreIntegrationOwner).contain(clone);
    }
    integrate(coreIntegrationOwner, MetaClass::isCoreIntegration, coreClones, clone);
    integrate(boundaryIntegrationOwner, MetaClass::isBoundaryIntegration, boundaryClones, clone);
    String traceRole = _metaClass.getTraceRole();
    if (traceRole != null && of(clone)._package == _package) {
      clone.mdfSetValue(traceRole, _self);
    }
    return (MDFReuseUnit) clone;
  }

  /** Clones the objects not below another one of them (with their subtrees); gives the clones. */
  private static List<MDFObject> cloneTops(Collection<MDFObject> objects, CloneEnvironment cloneEnvironment) {
    List<MDFObject> clones = new ArrayList<>();
    for (MDFObject object : objects) {
      boolean below = object.pathToRoot().skip(1).anyMatch(objects::contains);
      if (!below && !cloneEnvironment._originalToClone.containsKey(object)) {
        MDFObject clone = of(object).cloneTree(cloneEnvironment);
        if (clone != null) {
          clones.add(clone);
        }
      }
    }
    return clones;
  }

  /** Creates an integration of the kind in the owner, assigned to the unit, holding the artifacts. */
  private static void integrate(MDFObject owner, Predicate<MetaClass> kind, List<MDFObject> artifacts,
      MDFObject unit) {
    if (owner == null || artifacts.isEmpty()) {
      return;
    }
    ModelObject ownerObject = of(owner);
    for (MetaReference reference : ownerObject._metaClass.getAllReferences()) {
      if (reference.isChildren() && kind.test(reference.getType()) && !reference.getType().isAbstract()) {
        ModelObject integration = ownerObject._package.newObject(reference.getType(), null, null);
        ownerObject.link(reference, integration._self, -1);
        MetaReference assigned = integration.assignedReuseUnitReference();
        if (assigned != null) {
          integration.link(assigned, unit, -1);
        }
        for (MDFObject artifact : artifacts) {
          integration.contain(artifact);
        }
        return;
      }
    }
  }

  // ---- managed files (metaclasses marked as files)

  /** The resource of the package's file manager; null without one. */
  public IFileResource getFile() {
    return _metaClass.isFile() && _package.getFileManager() instanceof FileManager
        ? ((FileManager) _package.getFileManager()).resource((MDFFile) _self) : null;
  }

  /** The file id: the value of the attribute "fileID" if the metaclass has one, else kept aside. */
  public String mdfGetFileID() {
    return hasFileIdAttribute() ? (String) mdfGetValue(FILE_ID) : (String) _fileInfo.get("fileId");
  }

  public void mdfSetFileID(String fileId, IMDFFileManager fileManager) {
    if (hasFileIdAttribute()) {
      mdfSetValue(FILE_ID, fileId);
    }
    else {
      _fileInfo.put("fileId", fileId);
    }
  }

  private boolean hasFileIdAttribute() {
    return _metaClass.getFeature(FILE_ID) instanceof MDFAttributeInfo;
  }

  /** The name attribute's value, taken as the original file name. */
  public String mdfGetOrigFileName() {
    return mdfGetName();
  }

  public String getOrigFileName() {
    return mdfGetName();
  }

  public long mdfGetFileSize() {
    return (Long) _fileInfo.getOrDefault("fileSize", 0L);
  }

  public void mdfSetFileSize(long fileSize, IMDFFileManager fileManager) {
    _fileInfo.put("fileSize", fileSize);
  }

  public String mdfGetCheckSum() {
    return (String) _fileInfo.get("checkSum");
  }

  public void mdfSetCheckSum(String checkSum, IMDFFileManager fileManager) {
    _fileInfo.put("checkSum", checkSum);
  }

  public Date mdfGetFileCreationTime() {
    return (Date) _fileInfo.get("creationTime");
  }

  public void mdfSetFileCreationTime(Date creationTime, IMDFFileManager fileManager) {
    _fileInfo.put("creationTime", creationTime);
  }

  public Date mdfGetFileLastModificationTime() {
    return (Date) _fileInfo.get("lastModificationTime");
  }

  public void mdfSetFileLastModificationTime(Date lastModificationTime, IMDFFileManager fileManager) {
    _fileInfo.put("lastModificationTime", lastModificationTime);
  }

  /** The value of the attribute "inferredIdentity", if the metaclass has it. */
  public String getInferredIdentity() {
    return _metaClass.getFeature(MDFClass.INFERRED_IDENTITY_ATTRIBUTE_INFO.getName()) instanceof MDFAttributeInfo
        ? (String) mdfGetValue(MDFClass.INFERRED_IDENTITY_ATTRIBUTE_INFO.getName()) : null;
  }

  @SuppressWarnings("unchecked")
  public Map<String, String> getUUIDMapping() {
    return (Map<String, String>) _fileInfo.computeIfAbsent("uuidMapping", k -> new HashMap<String, String>());
  }

  /**
   * Moves the file object under the new parent (its default composite role) under the new name
   * and attaches the given file to it: the file's content becomes its local copy (a local copy
   * already there is replaced only if files of the same name may be deleted).
   */
  public IStatus mdfReattachFile(File file, MDFObject newParent, String newFileName, boolean deleteFileWithSameName) {
    if (newParent != null) {
      MetaClass parentClass = of(newParent)._metaClass;
      for (MetaReference reference : parentClass.getAllReferences()) {
        if (reference.isChildren() && _metaClass.isSubtypeOf(reference.getType())) {
          of(newParent).link(reference, _self, -1);
          break;
        }
      }
    }
    if (newFileName != null && _metaClass.getNameAttribute() != null) {
      mdfSetValue(_metaClass.getNameAttribute().getName(), newFileName);
    }
    IFileResource resource = getFile();
    if (file != null && file.isFile() && resource != null) {
      File localCopy = resource.getFile();
      if (localCopy.exists() && !deleteFileWithSameName) {
        return new Status(IStatus.ERROR, "host.model", "A file of the same name exists: " + localCopy); //$NON-NLS-1$
      }
      try {
        java.nio.file.Files.createDirectories(localCopy.getParentFile().toPath());
        java.nio.file.Files.copy(file.toPath(), localCopy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
      catch (java.io.IOException e) {
        return new Status(IStatus.ERROR, "host.model", "Cannot attach " + file + " to " + localCopy, e); //$NON-NLS-1$
      }
    }
    return Status.OK_STATUS;
  }
}
