package host.model;

import aquintos.core.mm.container.AbstractMDFModelChange;
import aquintos.core.mm.container.IModelChangeVisitor;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.core.mm.container.MDFAttributeChange;
import aquintos.core.mm.container.MDFBranchChange;
import aquintos.core.mm.container.MDFContainerChange;
import aquintos.core.mm.container.MDFContextMappingChange;
import aquintos.core.mm.container.MDFCreateChange;
import aquintos.core.mm.container.MDFDeleteChange;
import aquintos.core.mm.container.MDFObjectFlagChange;
import aquintos.core.mm.container.MDFRelationChange;
import aquintos.core.mm.container.MDFRootDeleteChange;
import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.IMDFModelAccess;
import aquintos.mdf.MDFNoReadAccessProxy;
import aquintos.mdf.MDFObjectProxy;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.creation.IMDFObjectCreator;
import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.mdf.mmregistry.IMDFMetamodelMetadata;
import aquintos.mdf.modification.ModifiableState;
import aquintos.mdf.scope.IMDFScopeHandler;
import aquintos.utilities.collections.IEstimatedSize;
import aquintos.utilities.concurrent.ICallable;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.jmi.model.MofClass;
import javax.jmi.model.XmiReader;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefPackage;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.novosoft.mdf.ext.IAccessFilter;
import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.novosoft.mdf.ext.IMDFLocalizationSupport;
import ru.novosoft.mdf.ext.IMDFRefusedActionListener;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFBaseObject;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFFeatured;
import ru.novosoft.mdf.ext.MDFLocale;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFObjectWrapper;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFPackage;
import ru.novosoft.mdf.ext.event.MDFBranchEvent;
import ru.novosoft.mdf.ext.event.MDFFeatureEvent;
import ru.novosoft.mdf.ext.event.MDFFeatureListener;
import ru.novosoft.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.novosoft.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;
import ru.novosoft.mdf.impl.IAuthorityRepositoryService;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import ru.novosoft.mdf.impl.RunStates;
import ru.novosoft.mdf.impl.locallychanged.LocallyChangedRelations;

import vi.mdf.nodsl.modeling.IStructuredSyncCloneExtension;
import vi.mdf.nodsl.modeling.TransitionalMode;
import vi.mdf.nodsl.modeling.internal.IIncompletelyLoadedArtefactsFacade;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.internal.authority.IAccessFilterProvider;
import vi.mdf.nodsl.modeling.internal.authority.IUnfilteredArtifactsAccess;
import vi.mdf.nodsl.modeling.internal.extension.IMDFExtension;
import vi.mdf.nodsl.modeling.internal.modelcache.IModelCacheAccess;
import vi.mdf.nodsl.modeling.internal.serialization.DefaultSerializedModelInfoChecker;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;
import vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator;
import vi.mdf.nodsl.modeling.richtext.RichTextCreator;
import vi.mdf.nodsl.modeling.util.scope.MDFClientScopeHandler;

/**
 * Part of the stand-in host's in-memory repository: the outermost package, the repository of one
 * model of a {@link MetaModel}. It creates the model objects, keeps them by XMI-ID and UUID, gives
 * the class proxies, fires the model's changes to the registered feature listeners (summarizable
 * ones get an operation's events at its end) and model change visitors, keeps reuse containers
 * once switched on ({@link #enableReuseContainers()}, {@link #reuse}), holds branch names, context
 * UUID replacements, proxies and the undo manager, and offers its bridge, model access (or another
 * one set with {@link #setDB}) and scope handler (the project's
 * {@link MDFClientScopeHandler}, created on first use). The {@code execWith...} modes are plain
 * flags restored on close. Dynamic loading, server synchronization, rights and authorities do not
 * exist here: their queries give the plain answer (nothing to load, everything allowed).
 */
public final class OutermostPackage
    implements IInternalMDFOutermostPackage, MDFPackage, IAuthorityRepositoryService, IUnfilteredArtifactsAccess {

  /** The modes switched on by the {@code execWith...} and {@code run...} methods. */
  enum Mode {
    RELOAD, UNLOAD, ALLOWED_READ_ONLY_CHANGE, AUTHORITY_DISABLED, TEMPORARY_ENABLED_AUTHORITY, VISIBLE_OBJECTS_FILTER,
    AUTO_OR_MARKER_SETTING, CHANGE_DOCUMENTATION_DISABLED, CHANGED_MARKER_DISABLED, DEFAULT_MARKER_DISABLED,
    DEFAULT_VALUE_SERVICES_DISABLED, DELETE_ROOT_GENERATION_DISABLED, FEATURE_CALLBACKS_DISABLED,
    FEATURE_CALLBACK_EVENTS_READ_ONLY, FLUSHING_RICH_TEXTS_DISABLED, RELOADING_RICH_TEXTS_DISABLED,
    STRUCTURED_SYNC_CHECK_DISABLED, SYNC_CONTAINERS_DISABLED, DYNAMIC_LOAD_DISABLED, IGNORE_CHECK_IN_STATES_AND_LOCKS,
    IGNORE_CHECK_IN_STATES_IN_STORAGE, MERGING, EXTENDED_MOVE_DISABLED, MODEL_LOADING, FIXING_REVISION_BRANCH
  }

  private final MetaModel _metaModel;

  private final String _contextId;

  private final boolean _temporary;

  private final ModelBridge _bridge;

  private IMDFModelAccess<?, ?> _modelAccess;

  private final Map<String, MDFObject> _byXmiId = new LinkedHashMap<>();

  private final Map<String, MDFObject> _byUuid = new LinkedHashMap<>();

  private final Set<ModelObject> _objects = new LinkedHashSet<>();

  private final Map<MetaClass, ClassProxy> _classProxies = new HashMap<>();

  private final Map<Mode, Boolean> _modes = new EnumMap<>(Mode.class);

  private final List<MDFFeatureListener> _listeners = new CopyOnWriteArrayList<>();

  private final List<IMDFRefusedActionListener> _refusedActionListeners = new CopyOnWriteArrayList<>();

  private final List<Consumer<MDFBranchEvent>> _branchListeners = new CopyOnWriteArrayList<>();

  private final Map<String, IModelChangeVisitor<?>> _visitors = new LinkedHashMap<>();

  /** The events of the running operation for the summarizable listeners. */
  private final Map<MDFSummarizableFeatureListener, List<MDFFeatureEvent>> _summarized = new LinkedHashMap<>();

  private final Map<String, String> _branchNames = new LinkedHashMap<>();

  private final Map<String, Set<String>> _contextReplacements = new LinkedHashMap<>();

  private final Set<MDFObject> _readOnlyArtifacts = new LinkedHashSet<>();

  private final Map<String, AbstractMDFObjectProxy> _proxies = new LinkedHashMap<>();

  private final Map<String, MContainerType<?>> _reusableContainers = new LinkedHashMap<>();

  private final Map<String, MContainerInstance<?>> _reusedContainers = new LinkedHashMap<>();

  private final List<IMDFExtension> _extensions = new ArrayList<>();

  private final List<IAccessFilter> _accessFilters = new CopyOnWriteArrayList<>();

  private final List<IStructuredSyncCloneExtension> _structuredSyncCloneExtensions = new ArrayList<>();

  private final UndoManager _undoManager;

  private final LocalizationSupport _localizationSupport = new LocalizationSupport();

  private MDFClientScopeHandler _scopeHandler;

  /** The top reuse container; null while reuse containers are off. */
  private ContainerInstance _topContainer;

  private IgnoreResult _ignoreResult;

  private EVENT_POLICY _eventPolicy = EVENT_POLICY.ENABLED;

  private boolean _checkAccess;

  private boolean _branchSupport;

  private boolean _uuidsDisabled;

  private boolean _rightsManagementInitiallyEnabled;

  private long _nextFreeNumericId = 1;

  private int _objectStatusFlagConsideredForUndo;

  private int _operationDepth;

  /** The workspace set by {@link #setWorkspaceDirectory}, or null. */
  private File _workspaceDirectory;

  /** The file manager of the workspace, or null. */
  private FileManager _fileManager;

  /** The scratch rich text folder of a package without workspace, created on first use. */
  private File _scratchRichTextDirectory;

  /**
   * @param metaModel the metamodel of the model
   * @param contextId the id of the model's context (by which the package service hands it out)
   * @param temporary whether this is a temporary package (e.g. a copy used during a replace)
   */
  public OutermostPackage(MetaModel metaModel, String contextId, boolean temporary) {
    _metaModel = metaModel;
    _contextId = contextId;
    _temporary = temporary;
    _bridge = new ModelBridge(this);
    _modelAccess = new ModelAccess(this);
    _undoManager = new UndoManager(contextId);
    metaModel.registerService();
    if (metaModel.hasReuseContainers()) {
      enableReuseContainers();
    }
  }

  public MetaModel getMetaModel() {
    return _metaModel;
  }

  public String getContextId() {
    return _contextId;
  }

  /** Gives the package's store branch and revision support (off by default). */
  public void setBranchSupport(boolean branchSupport) {
    _branchSupport = branchSupport;
  }

  boolean hasBranchSupport() {
    return _branchSupport;
  }

  /** Makes changes of objects that are not checked out fail (off by default). */
  public void setCheckAccess(boolean checkAccess) {
    _checkAccess = checkAccess;
  }

  // ---- creating and registering objects

  /** Creates an object of the metaclass with the XMI-ID and UUID (null: new ones). */
  ModelObject newObject(MetaClass metaClass, String xmiId, String uuid) {
    if (metaClass == null || metaClass.getModel() != _metaModel) {
      throw new IllegalArgumentException("No metaclass of " + _metaModel.getName() + ": " + metaClass);
    }
    if (metaClass.isAbstract()) {
      throw new IllegalArgumentException("The metaclass " + metaClass.getName() + " is abstract");
    }
    ModelObject object = new ModelObject(this, metaClass, xmiId != null ? xmiId : newXmiId(),
        uuid != null || _uuidsDisabled ? uuid : UUIDFactory.createUUID());
    _objects.add(object);
    if (_topContainer != null) {
      object.setContainer(_topContainer);
    }
    index(object);
    MDFCreateChange<Object> change = new MDFCreateChange<>();
    change._xmiid = object.getXMIID();
    fire(object, change, MDFFeatureEvent.elementCreated(object.self()), false);
    return object;
  }

  /** A new XMI-ID of a new object (not starting with a digit). */
  String newXmiId() {
    return "_" + UUIDFactory.createUUID();
  }

  private void index(ModelObject object) {
    if (object.getXMIID() != null) {
      _byXmiId.put(object.getXMIID(), object.self());
      _proxies.remove(object.getXMIID());
    }
    if (object.getUUID() != null) {
      _byUuid.put(object.getUUID(), object.self());
    }
  }

  /** Re-indexes the object after its XMI-ID or UUID changed from the given old ones. */
  void identityChanged(ModelObject object, String oldXmiId, String oldUuid) {
    if (oldXmiId != null && _byXmiId.get(oldXmiId) == object.self()) {
      _byXmiId.remove(oldXmiId);
    }
    if (oldUuid != null && _byUuid.get(oldUuid) == object.self()) {
      _byUuid.remove(oldUuid);
    }
    index(object);
  }

  private void unindex(ModelObject object) {
    _objects.remove(object);
    _byXmiId.remove(object.getXMIID(), object.self());
    _byUuid.remove(object.getUUID(), object.self());
    _readOnlyArtifacts.remove(object.self());
  }

  /** The object was deleted: it leaves the package and the delete is fired. */
  void removed(ModelObject object) {
    unindex(object);
    MDFDeleteChange<Object> change = new MDFDeleteChange<>();
    change._xmiid = object.getXMIID();
    fire(object, change, MDFFeatureEvent.elementRemoved(object.self()), false);
  }

  /** The object was detached: it leaves the package silently. */
  void detached(ModelObject object) {
    unindex(object);
  }

  ClassProxy classProxy(MetaClass metaClass) {
    synchronized (_classProxies) {
      return _classProxies.computeIfAbsent(metaClass, c -> new ClassProxy(this, c));
    }
  }

  /** The objects of the package that are instances of the metaclass (exactly or of a subclass). */
  List<MDFObject> instances(MetaClass metaClass, boolean exact) {
    return _objects.stream()
        .filter(o -> exact ? o.getMetaClass() == metaClass : o.getMetaClass().isSubtypeOf(metaClass))
        .map(ModelObject::self).collect(Collectors.toCollection(Extent::new));
  }

  /** The instances of a class, which also tell their estimated size (all of them are loaded here). */
  static final class Extent extends ArrayList<MDFObject> implements IEstimatedSize {

    private static final long serialVersionUID = 1L;

    @Override
    public int getEstimatedSize() {
      return size();
    }
  }

  /** All objects in creation order. */
  List<ModelObject> objects() {
    return new ArrayList<>(_objects);
  }

  private MetaClass metaClassFor(Class<?> anInterface) {
    MetaClass metaClass = _metaModel.getClass(anInterface);
    if (metaClass == null) {
      throw new IllegalArgumentException("No metaclass of " + _metaModel.getName() + " for " + anInterface);
    }
    return metaClass;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends MDFObject> T create(Class<T> instanceInterface) {
    return (T) newObject(metaClassFor(instanceInterface), null, null).self();
  }

  @Override
  public IMDFObjectCreator getMDFObjectCreator() {
    return new IMDFObjectCreator() {

      @Override
      public <T extends MDFObject> T createMDFObject(Class<T> type) {
        return create(type);
      }

      @Override
      public <T extends MDFObject> T createMDFObject(Class<T> type, Set<String> attributesToExclude) {
        return create(type);
      }

      @Override
      public <T extends MDFObject> T createMDFObjectBasic(Class<T> type) {
        return create(type);
      }
    };
  }

  /** The stand-in host's rich text creator (rich texts held in memory). */
  @Override
  public IMDFRichTextCreator getMDFRichTextCreator() {
    return new RichTextCreator();
  }

  // ---- events

  boolean isEventsEnabled() {
    return _eventPolicy == EVENT_POLICY.ENABLED;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void fire(ModelObject source, AbstractMDFModelChange<Object> change, MDFFeatureEvent event,
      boolean intermediate) {
    if (!isEventsEnabled()) {
      return;
    }
    if (source != null) {
      change._source = source.self();
      change._uuid = source.getUUID();
    }
    change._causedByMerging = isMerging();
    change._causedByDynamicUnload = is(Mode.UNLOAD);
    change._disabledCheckAccess = is(Mode.AUTHORITY_DISABLED);
    change._readOnlyChange = is(Mode.FEATURE_CALLBACK_EVENTS_READ_ONLY);
    if (event != null) {
      event.setCausedByMerging(change._causedByMerging);
    }
    // the changed object is the triggering container handed to the visitors
    Object trigger = change._source;
    for (IModelChangeVisitor visitor : new ArrayList<>(_visitors.values())) {
      if (intermediate && !visitor.notifyForIntermediateEvents()) {
        continue;
      }
      if (change instanceof MDFCreateChange) {
        visitor.handleCreate(trigger, (MDFCreateChange) change);
      }
      else if (change instanceof MDFDeleteChange) {
        visitor.handleDelete(trigger, (MDFDeleteChange) change);
      }
      else if (change instanceof MDFRootDeleteChange) {
        visitor.handleRootDelete(trigger, (MDFRootDeleteChange) change);
      }
      else if (change instanceof MDFAttributeChange) {
        visitor.handleAttributeChange(trigger, (MDFAttributeChange) change);
      }
      else if (change instanceof MDFRelationChange) {
        visitor.handleRelationChange(trigger, (MDFRelationChange) change);
      }
      else if (change instanceof MDFBranchChange) {
        visitor.handleBranch(trigger, (MDFBranchChange) change);
      }
      else if (change instanceof MDFContextMappingChange) {
        visitor.handeContextMapping(trigger, (MDFContextMappingChange) change);
      }
      else if (change instanceof MDFObjectFlagChange) {
        visitor.handleObjectFlagChange(trigger, (MDFObjectFlagChange) change);
      }
      else if (change instanceof MDFContainerChange) {
        visitor.handleContainerChange(trigger, (MDFContainerChange) change);
      }
    }
    if (event != null && !intermediate) {
      List<MDFFeatureListener> listeners = new ArrayList<>(_listeners);
      if (source != null) {
        // the listeners of the object's own metaclass (those of a supertype get no events of it)
        listeners.addAll(classProxy(source.getMetaClass()).getListeners());
        listeners.addAll(source.getListeners());
      }
      for (MDFFeatureListener listener : listeners) {
        if (listener instanceof MDFSummarizableFeatureListener
            && ((MDFSummarizableFeatureListener) listener).supportsProcessingEventLists()) {
          _summarized.computeIfAbsent((MDFSummarizableFeatureListener) listener, l -> new ArrayList<>()).add(event);
          continue;
        }
        if (event.getType() == MDFFeatureEvent.ELEMENT_CREATED) {
          listener.created(event);
        }
        else if (event.getType() == MDFFeatureEvent.ELEMENT_REMOVED) {
          listener.removed(event);
        }
        else {
          listener.propertyChanged(event);
        }
      }
      deliverSummarized();
    }
  }

  /**
   * Hands the events collected for each summarizable listener (that processes event lists) to it
   * once the operation ends (at once outside an operation): as the list, or only their number if
   * there are more than the listener takes singly.
   */
  private void deliverSummarized() {
    if (_operationDepth > 0 || _summarized.isEmpty()) {
      return;
    }
    Map<MDFSummarizableFeatureListener, List<MDFFeatureEvent>> summarized = new LinkedHashMap<>(_summarized);
    _summarized.clear();
    summarized.forEach((listener, events) -> {
      if (events.size() > listener.getMaximumAllowedSingleEvents()) {
        listener.summarizedEventsOccured(events.size());
      }
      else {
        listener.eventsOccured(events);
      }
    });
  }

  void fireAttributeChange(ModelObject source, MDFAttributeInfo attribute, Object oldValue, Object newValue) {
    MDFAttributeChange<Object> change = new MDFAttributeChange<>();
    change._attribute = attribute;
    change._oldValue = oldValue;
    change._newValue = newValue;
    fire(source, change, MDFFeatureEvent.attributeSet(source.self(), attribute.getAttributeKind(), oldValue, newValue),
        false);
  }

  void fireRelationChange(ModelObject source, MetaReference reference, MDFObject oldOpposite, MDFObject newOpposite,
      int position, boolean intermediate) {
    MDFRelationChange<Object> change = new MDFRelationChange<>(source.self(), reference);
    change._oldOpposite = oldOpposite;
    change._newOpposite = newOpposite;
    change._newOppositeUUID = newOpposite == null ? null : newOpposite.getUUID();
    change._position = position;
    change._intermediate = intermediate;
    MDFFeatureEvent event;
    if (!reference.isToTargetMultiple()) {
      event = MDFFeatureEvent.propertySet(source.self(), reference, oldOpposite, newOpposite);
    }
    else if (newOpposite != null) {
      event = MDFFeatureEvent.itemAddedAt(source.self(), reference, newOpposite, position);
    }
    else {
      event = MDFFeatureEvent.itemRemovedAt(source.self(), reference, oldOpposite, position);
    }
    fire(source, change, event, intermediate);
  }

  void fireRootDelete(ModelObject root) {
    if (!is(Mode.DELETE_ROOT_GENERATION_DISABLED)) {
      fire(root, new MDFRootDeleteChange<>(), null, false);
    }
  }

  void fireFlagChange(ModelObject source) {
    if (!source.mdfIsRemoved()) {
      fire(source, new MDFObjectFlagChange<>(), null, false);
    }
  }

  @Override
  public void fireLazyModelCacheMergeEvents(Collection<MDFFeatureEvent> featureEvents,
      Collection<AbstractMDFModelChange<Object>> modelChanges) {
    for (AbstractMDFModelChange<Object> change : modelChanges) {
      fire(ModelObject.of(change._source), change, null, false);
    }
    for (MDFFeatureEvent event : featureEvents) {
      fire(ModelObject.of(event.getSource()), new MDFContainerChange<>(), event, false);
    }
  }

  @Override
  public EVENT_POLICY getEventPolicy() {
    return _eventPolicy;
  }

  @Override
  public void setEventPolicy(EVENT_POLICY eventPolicy) {
    _eventPolicy = eventPolicy;
  }

  @Override
  public void addMDFFeatureListener(MDFFeatureListener listener) {
    _listeners.add(listener);
  }

  @Override
  public void removeMDFFeatureListener(MDFFeatureListener listener) {
    _listeners.remove(listener);
  }

  /** Only reading a relation whose target is a proxy is refused here (see refusedProxyAccess). */
  @Override
  public void addMDFRefusedActionListener(IMDFRefusedActionListener listener) {
    _refusedActionListeners.add(listener);
  }

  @Override
  public void removeMDFRefusedActionListener(IMDFRefusedActionListener listener) {
    _refusedActionListeners.remove(listener);
  }

  /**
   * Tells the refused-action listeners that reading a relation of the object met only the proxy of
   * its target (which cannot be loaded here).
   */
  void refusedProxyAccess(ModelObject accessing, AbstractMDFObjectProxy proxy) {
    MDFRefusedObjectProxyAccessAction action = new MDFRefusedObjectProxyAccessAction() {

      @Override
      public AbstractMDFObjectProxy getSource() {
        return proxy;
      }

      @Override
      public MDFFeatured getAccessingObject() {
        return accessing.self();
      }
    };
    _refusedActionListeners.forEach(listener -> listener.refusedObjectAccess(action));
  }

  @Override
  public void addMDFBranchChangedListener(Consumer<MDFBranchEvent> listener) {
    _branchListeners.add(listener);
  }

  @Override
  public void registerDelta(String purpose, IModelChangeVisitor<?> visitor, boolean ensureTransactionMembership) {
    _visitors.put(purpose, visitor);
    visitor.registered(this);
  }

  @Override
  public void deregisterDelta(String purpose, boolean ensureTransactionMembership) {
    IModelChangeVisitor<?> visitor = _visitors.remove(purpose);
    if (visitor != null) {
      visitor.deregistered(this);
    }
  }

  // ---- metamodel

  @Override
  public String getMetaModelName() {
    return _metaModel.getName();
  }

  @Override
  public String getMetaModelVersion() {
    return _metaModel.getIdentifier().getVersion();
  }

  @Override
  public String mdfGetModelName() {
    return _metaModel.getName();
  }

  @Override
  public String mdfGetModelVersion() {
    return getMetaModelVersion();
  }

  @Override
  public String mdfGetMetamodelChangeId() {
    return null;
  }

  @Override
  public String mdfGetMetaModelJavaPkgPrefix() {
    return _metaModel.getJavaPackagePrefix();
  }

  @Override
  public IMDFMetamodelMetadata getMDFMetamodelMetadata() {
    return _metaModel;
  }

  @Override
  public TransitionalMode getTransitionalMode() {
    return TransitionalMode.NONE;
  }

  @Override
  public boolean hasNamespaceSupport() {
    return _metaModel.getNsURI() != null;
  }

  @Override
  public String getNsURI() {
    return _metaModel.getNsURI();
  }

  @Override
  public Set<String> getNsURIs() {
    return _metaModel.getNsURI() == null ? Collections.emptySet() : Collections.singleton(_metaModel.getNsURI());
  }

  @Override
  @SuppressWarnings("unchecked")
  public <A, B, C> IMDFModelBridge<A, B, C> getBridge() {
    return (IMDFModelBridge<A, B, C>) (IMDFModelBridge<?, ?, ?>) _bridge;
  }

  @Override
  public ModelBridge getModelBridge() {
    return _bridge;
  }

  @Override
  public XmiReader getXMIReader() {
    return _bridge;
  }

  @Override
  public MetaModel refMetaObject() {
    return _metaModel;
  }

  @Override
  public Collection<RefClass> refGetAllClasses() {
    return _metaModel.getClasses().stream().map(c -> (RefClass) classProxy(c).self()).collect(Collectors.toList());
  }

  @Override
  public Collection<RefPackage> refGetAllPackages() {
    return Collections.emptyList();
  }

  /** The class proxy of the metaclass with the class-proxy or instance interface. */
  @Override
  public MDFBaseObject getMetaObject(Class<?> classProxyInterface) {
    MetaClass metaClass = _metaModel.getClass(classProxyInterface);
    return metaClass == null ? null : classProxy(metaClass).self();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends MDFClass<?>> T getMetaObjectProxy(Class<T> classProxyInterface) {
    MetaClass metaClass = _metaModel.getClass(classProxyInterface);
    if (metaClass == null) {
      throw new aquintos.mdf.exception.MDFUnkownClassException();
    }
    return (T) classProxy(metaClass).self();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends MDFObject> MDFClass<T> getMetaObjectProxyFromInterface(Class<T> instanceInterface) {
    return (MDFClass<T>) classProxy(metaClassFor(instanceInterface)).self();
  }

  /** The MDFClass sub-interface of the metaclass (MDFClass itself if it has none). */
  @Override
  public Class<?> getClassClass(MofClass metaClass) {
    Class<?> classInterface = ((MetaClass) metaClass).getClassInterface();
    return classInterface != null ? classInterface : MDFClass.class;
  }

  @Override
  public Map<MDFClass<? extends MDFObject>, MDFRelationInfo> getNonFinalizableServerManagedRelationOwnerClasses() {
    return Collections.emptyMap();
  }

  @Override
  public IMDFLocalizationSupport getLocalizationSupport() {
    return _localizationSupport;
  }

  @Override
  public Locale getPrimaryLocale() {
    return _localizationSupport.getPrimaryLocale().mdfGetLanguage();
  }

  /** The localization support: English and German, English first, unless set otherwise. */
  final class LocalizationSupport implements IMDFLocalizationSupport {

    private MDFLocale _primaryLocale = () -> Locale.ENGLISH;

    @Override
    public Collection<MDFLocale> getAvailableLocales() {
      Set<Locale> locales = new LinkedHashSet<>(List.of(_primaryLocale.mdfGetLanguage(), Locale.ENGLISH, Locale.GERMAN));
      return locales.stream().map(l -> (MDFLocale) () -> l).collect(Collectors.toList());
    }

    @Override
    public MDFLocale getPrimaryLocale() {
      return _primaryLocale;
    }

    @Override
    public void setPrimaryLocale(MDFLocale primaryLocale) {
      _primaryLocale = primaryLocale;
    }

    @Override
    public boolean isLocalizable(MDFClass<?> metaClass, MDFAttributeInfo attribute) {
      MetaAttribute metaAttribute = ((MetaClass) metaClass.refMetaObject()).getMetaAttribute(attribute.getName());
      return metaAttribute != null && metaAttribute.isLocalized();
    }

    @Override
    public boolean isLocalizable(Class<?> instanceInterface, MDFAttributeInfo attribute) {
      MetaClass metaClass = _metaModel.getClass(instanceInterface);
      return metaClass != null && isLocalizable(classProxy(metaClass).self(), attribute);
    }
  }

  // ---- objects

  @Override
  public MDFOutermostPackage mdfGetOutermostPackage() {
    return this;
  }

  @Override
  public boolean isTemporaryOutermost() {
    return _temporary;
  }

  @Override
  public MDFObject getElementByUUID(String uuid) {
    return uuid == null ? null : _byUuid.get(uuid);
  }

  @Override
  public MDFObject getElementByXmiId(String xmiId) {
    return xmiId == null ? null : _byXmiId.get(xmiId);
  }

  @Override
  public Map<String, MDFObject> getUUID2MDFObject() {
    return Collections.unmodifiableMap(_byUuid);
  }

  @Override
  public Map<String, MDFObject> getXMIID2MDFObject() {
    return Collections.unmodifiableMap(_byXmiId);
  }

  @Override
  public Map<String, MDFObject> getLoadedUUID2MDFObject() {
    return getUUID2MDFObject();
  }

  @Override
  public Map<String, MDFObject> getLoadedXMIID2MDFObject() {
    return getXMIID2MDFObject();
  }

  @Override
  public Collection<MDFObject> getElementsByXMIID(Set<String> xmiIds) {
    return xmiIds.stream().map(_byXmiId::get).filter(o -> o != null).collect(Collectors.toList());
  }

  @Override
  public Collection<MDFObject> getElementsByUUID(Set<String> uuids) {
    return uuids.stream().map(_byUuid::get).filter(o -> o != null).collect(Collectors.toList());
  }

  @Override
  public long getAllObjectsCount() {
    return _objects.size();
  }

  /** The first model root in creation order (else the first object without parent); null if empty. */
  @Override
  public MDFObject getRoot() {
    return _objects.stream().filter(ModelObject::mdfIsModelRoot).map(ModelObject::self).findFirst()
        .orElseGet(() -> getRoots().stream().findFirst().orElse(null));
  }

  @Override
  public Set<MDFObject> getRoots() {
    return _objects.stream().filter(o -> o.refImmediateComposite() == null).map(ModelObject::self)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /** The live set of the objects that must not change. */
  @Override
  public Collection<MDFObject> mdfGetReadOnlyArtifacts() {
    return _readOnlyArtifacts;
  }

  @Override
  public Collection<MDFObject> getReusesByUUID(String versionId) {
    return _objects.stream().filter(o -> versionId != null && versionId.equals(o.mdfGetVersionID()))
        .map(ModelObject::self).collect(Collectors.toList());
  }

  @Override
  public Collection<MDFObject> getReusesByUUID(String containerRootVersionId, String versionId) {
    return getReusesByUUID(versionId).stream()
        .filter(o -> o.pathToRoot().anyMatch(p -> containerRootVersionId.equals(p.mdfGetVersionID())))
        .collect(Collectors.toList());
  }

  /** The types stay as they are: they are not replaced by their reuses here. */
  @Override
  public void mdfReplaceTypeInCollectionWithReuse(Collection<MDFObject> types, MDFObject contextObject) {
    // nothing replaced
  }

  @Override
  public boolean isHiddenArtifact(MDFObject artifact, boolean flag) {
    return false;
  }

  @Override
  public long getNextFreeNumericID() {
    return _nextFreeNumericId;
  }

  @Override
  public void updateNextFreeNumericID(long nextFreeNumericID) {
    _nextFreeNumericId = Math.max(_nextFreeNumericId, nextFreeNumericID);
  }

  /** There is no default value service here. */
  @Override
  public Object getDefaultValue(InternalMDFObject object, MDFAttributeInfo attributeInfo, Locale locale) {
    return null;
  }

  @Override
  public boolean areUUIDsDisabled() {
    return _uuidsDisabled;
  }

  @Override
  public void disableUUIDs() {
    _uuidsDisabled = true;
  }

  // ---- proxies

  @Override
  public AbstractMDFObjectProxy getProxy(String xmiId) {
    return _proxies.get(xmiId);
  }

  @Override
  public MDFObjectProxy createMDFObjectProxy(String xmiId) {
    return createMDFObjectProxy(xmiId, null);
  }

  MDFObjectProxy createMDFObjectProxy(String xmiId, String uuid) {
    MDFObjectProxy proxy = new MDFObjectProxy(xmiId, uuid);
    _proxies.put(xmiId, proxy);
    return proxy;
  }

  @Override
  public MDFNoReadAccessProxy createNoReadAccessProxy(String xmiId) {
    MDFNoReadAccessProxy proxy = new MDFNoReadAccessProxy(xmiId);
    _proxies.put(xmiId, proxy);
    return proxy;
  }

  @Override
  public void deleteProxy(String xmiId) {
    _proxies.remove(xmiId);
  }

  /** Takes the object out of the package; the objects related to it keep a proxy in its place. */
  @Override
  public void replaceMdfObjectByProxy(String uuid, String xmiId, boolean flag) {
    ModelObject object = ModelObject.of(getElementByXmiId(xmiId));
    if (object == null) {
      return;
    }
    MDFObjectProxy proxy = createMDFObjectProxy(xmiId, uuid);
    for (Map.Entry<MetaReference, List<MDFObject>> entry : object.links().entrySet()) {
      for (MDFObject target : entry.getValue()) {
        ModelObject.of(target).proxies(entry.getKey().getOppositeRelationInfo()).add(proxy);
      }
    }
    object.mdfDetach();
    _proxies.put(xmiId, proxy);
  }

  // ---- reuse containers, branches, contexts (reuse containers are off until enableReuseContainers)

  @Override
  public boolean hasReusableContainerSupport() {
    return _topContainer != null;
  }

  /**
   * Switches reuse containers on: every object goes into the package's top container (an
   * instance, with a null UUID and the package's root as root, of a type of its own), and so does
   * every object created later; an object linked as a child joins its parent's container.
   *
   * @return the top container
   */
  public synchronized ContainerInstance enableReuseContainers() {
    if (_topContainer == null) {
      ContainerType type = new ContainerType(this,
          ComposedUUIDParser.composeUUID(null, true, _contextId, null, null, ComposedUUID.NO_LOCAL_REUSE_SEQUENCE));
      _topContainer = new ContainerInstance(this, type, null, 0, null);
      addReusableContainer(type);
      addReusedContainer(_topContainer);
      _objects.stream().filter(o -> o.container() == null).forEach(o -> o.setContainer(_topContainer));
    }
    return _topContainer;
  }

  /**
   * Reuses the tree of the original under the parent (in the parent's composite role of the
   * original's name, else the first that takes it), switching reuse containers on if needed. The
   * original first becomes the root of a container of a new container type (its UUID the root's
   * version ID) unless it is one already. Then its tree is copied into a new instance of that type
   * under the parent's container: a new context UUID, the next free local reuse sequence among the
   * type's instances there; the copies keep the object UUIDs, revisions and branches, the attribute
   * values (but context and volatile ones), the relations among the copied objects and their
   * type-of relations (the reuses share the types); nested
   * containers are reused with it, keeping their local reuse sequences.
   *
   * @return the root of the new reuse
   */
  public MDFObject reuse(MDFObject original, MDFObject parent) {
    ContainerInstance top = enableReuseContainers();
    ModelObject originalObject = ModelObject.of(original);
    ModelObject parentObject = ModelObject.of(parent);
    ContainerInstance own = makeContainerRoot(original);
    Map<ModelObject, ModelObject> copies = new LinkedHashMap<>();
    ContainerInstance parentContainer = parentObject.container() != null ? parentObject.container() : top;
    ModelObject copy = copyForReuse(originalObject, newContainer((ContainerType) own.mdfGetContainerType(),
        parentContainer), copies);
    MDFRelationInfo originalRole = original.mdfGetImmediateCompositeRelationInfo();
    List<MetaReference> roles = parentObject.getMetaClass().getAllReferences().stream()
        .filter(r -> r.isChildren() && copy.getMetaClass().isSubtypeOf(r.getType())).collect(Collectors.toList());
    if (roles.isEmpty()) {
      throw new IllegalArgumentException(parent + " cannot contain " + original);
    }
    MetaReference role = roles.stream().filter(r -> originalRole != null
        && r.getName().equals(originalRole.getOppositeRoleName())).findFirst().orElse(roles.get(0));
    parentObject.link(role, copy.self(), -1);
    for (Map.Entry<ModelObject, ModelObject> entry : copies.entrySet()) {
      for (MetaReference reference : entry.getKey().getMetaClass().getAllReferences()) {
        if (!reference.isChildren() && !reference.isParent()) {
          for (MDFObject target : new ArrayList<>(entry.getKey().targets(reference))) {
            ModelObject targetCopy = copies.get(ModelObject.of(target));
            if (targetCopy != null) {
              entry.getValue().link(reference, targetCopy.self(), -1);
            }
            else if (reference.isToTargetIsTypeOf()) {
              entry.getValue().link(reference, target, -1);
            }
          }
        }
      }
    }
    return copy.self();
  }

  /** The registered container type whose UUID is the version ID; a new one is registered if there is none. */
  ContainerType containerType(String versionId) {
    MContainerType<?> type = getReusableContainerByUUID(versionId);
    if (type instanceof ContainerType) {
      return (ContainerType) type;
    }
    ContainerType created = new ContainerType(this, versionId);
    addReusableContainer(created);
    return created;
  }

  /**
   * Puts the object into the container its UUID names, once reuse containers are on and the UUID
   * has a context (an object read from a model or a binary delta): the instance whose UUID is that
   * context, created as needed under the container of the object's parent (or the top one). A
   * root UUID makes the object the root of that instance, which then has the container type of
   * the UUID's version ID (registered as needed) and the UUID's local reuse sequence; an instance
   * whose root has not come yet has a type of its own until then.
   */
  void placeByUUID(ModelObject object) {
    ComposedUUID uuid = object.getUUID() == null ? null : ComposedUUIDParser.parseComposedUUID(object.getUUID());
    if (_topContainer == null || uuid == null || uuid.getContextUUID() == null) {
      return;
    }
    MDFObject parent = object.self().refImmediateComposite() instanceof MDFObject
        ? (MDFObject) object.self().refImmediateComposite() : null;
    ContainerInstance outer = parent != null && ModelObject.of(parent).container() != null
        ? ModelObject.of(parent).container() : _topContainer;
    MContainerInstance<?> known = getReusedContainerByUUID(uuid.getContextUUID());
    ContainerInstance container;
    if (known instanceof ContainerInstance) {
      container = (ContainerInstance) known;
      if (uuid.isRoot()) {
        container.setType(containerType(uuid.getVersionID()));
      }
    }
    else {
      container = new ContainerInstance(this, containerType(uuid.isRoot() ? uuid.getVersionID()
          : ComposedUUIDParser.composeUUID(null, true, uuid.getContextUUID(), null, null,
              ComposedUUID.NO_LOCAL_REUSE_SEQUENCE)), uuid.getContextUUID(), 0, outer);
      addReusedContainer(container);
    }
    if (uuid.isRoot()) {
      container.setRoot(object.self());
      container.setLocalReuseSequence(uuid.getLocalReuseSequence());
      if (outer != container) {
        container.setParent(outer);
      }
    }
    object.setContainer(container);
  }

  /** Gives the container a new UUID (its contained objects take it on as their context). */
  void renameContainer(ContainerInstance container, String uuid) {
    removeReusedContainer(container);
    container.setUUID(uuid);
    addReusedContainer(container);
    container.mdfGetContained().forEach(contained -> ModelObject.of(contained).updateUUIDForContainer(false, null));
  }

  /**
   * Makes the object a versioned artifact, switching reuse containers on if needed: the root of a
   * container of a new container type (its UUID the object's version ID: object UUID, revision and
   * branch of its UUID) under the object's container. A container root stays as it is.
   *
   * @return the container of which the object is the root
   */
  public ContainerInstance makeContainerRoot(MDFObject object) {
    enableReuseContainers();
    ModelObject modelObject = ModelObject.of(object);
    ContainerInstance own = modelObject.container();
    if (own.mdfGetRoot() != object || own.mdfGetParentContainer() == null) {
      ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(object.getUUID());
      ContainerType type = new ContainerType(this, ComposedUUIDParser.composeUUID(null, true, uuid.getObjectUUID(),
          uuid.getRevision(), uuid.getBranchUUID(), ComposedUUID.NO_LOCAL_REUSE_SEQUENCE));
      addReusableContainer(type);
      ContainerInstance container = newContainer(type, own);
      container.setRoot(object);
      modelObject.enterContainer(container);
      own = container;
    }
    return own;
  }

  /** A new instance of the type under the parent container, with the next free local reuse sequence. */
  private ContainerInstance newContainer(ContainerType type, ContainerInstance parent) {
    int localReuseSequence = parent.mdfGetChildContainer().stream().filter(c -> c.mdfGetContainerType() == type)
        .mapToInt(c -> c.mdfGetLocalReuseSequence() + 1).max().orElse(0);
    ContainerInstance container = new ContainerInstance(this, type, UUIDFactory.createUUID(), localReuseSequence, parent);
    addReusedContainer(container);
    return container;
  }

  /** Copies the original and its tree into the container (a nested container root into a new instance). */
  private ModelObject copyForReuse(ModelObject original, ContainerInstance container,
      Map<ModelObject, ModelObject> copies) {
    ContainerInstance own = original.container();
    boolean root = own.mdfGetRoot() == original.self() && own.mdfGetParentContainer() != null;
    ContainerInstance into = container;
    if (root && !copies.isEmpty()) {
      into = new ContainerInstance(this, (ContainerType) own.mdfGetContainerType(), UUIDFactory.createUUID(),
          own.mdfGetLocalReuseSequence(), container);
      addReusedContainer(into);
    }
    ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(original.getUUID());
    uuid.setContextUUID(into.getUUID());
    if (root) {
      uuid.setLocalReuseSequence(into.mdfGetLocalReuseSequence());
    }
    ModelObject copy = newObject(original.getMetaClass(), null, uuid.toString());
    copy.setContainer(into);
    if (root) {
      into.setRoot(copy.self());
    }
    copies.put(original, copy);
    for (Map.Entry<String, Object> value : original.storedValues().entrySet()) {
      MDFFeatureInfo feature = original.getMetaClass().getFeature(value.getKey());
      if (feature instanceof MDFAttributeInfo && !((MDFAttributeInfo) feature).isContextAttribute()
          && !((MDFAttributeInfo) feature).isVolatile()) {
        copy.mdfSetValueObject(feature, value.getValue() instanceof Collection
            ? new ArrayList<>((Collection<?>) value.getValue()) : value.getValue());
      }
    }
    for (MetaReference reference : original.getMetaClass().getAllReferences()) {
      if (reference.isChildren()) {
        for (MDFObject child : new ArrayList<>(original.targets(reference))) {
          copy.link(reference, copyForReuse(ModelObject.of(child), into, copies).self(), -1);
        }
      }
    }
    return copy;
  }

  @Override
  public boolean isSyncContainers() {
    return false;
  }

  @Override
  public Collection<MContainerType<?>> getReusableContainer() {
    return new ArrayList<>(_reusableContainers.values());
  }

  @Override
  public MContainerType<?> getReusableContainerByUUID(String versionId) {
    return _reusableContainers.get(versionId);
  }

  @Override
  public void addReusableContainer(MContainerType<?> containerType) {
    _reusableContainers.put(containerType.getUUID(), containerType);
  }

  @Override
  public void removeReusableContainer(MContainerType<?> containerType) {
    _reusableContainers.remove(containerType.getUUID());
  }

  @Override
  public Collection<MContainerInstance<?>> getReusedContainers() {
    return new ArrayList<>(_reusedContainers.values());
  }

  @Override
  public MContainerInstance<?> getReusedContainerByUUID(String contextUuid) {
    return _reusedContainers.get(contextUuid);
  }

  @Override
  public void addReusedContainer(MContainerInstance<?> container) {
    _reusedContainers.put(container.getUUID(), container);
  }

  @Override
  public void removeReusedContainer(MContainerInstance<?> container) {
    _reusedContainers.remove(container.getUUID());
  }

  @Override
  public String getBranchName(String branchUuid) {
    return branchUuid == null ? null : _branchNames.get(branchUuid);
  }

  @Override
  public void addBranchUuid2Name(String branchUuid, String branchName) {
    addBranchUuid2Name(null, branchUuid, branchName);
  }

  /** Records the branch name and tells the branch listeners and the model change visitors. */
  @Override
  public void addBranchUuid2Name(MDFObject mdfObject, String branchUuid, String branchName) {
    String old = _branchNames.put(branchUuid, branchName);
    MDFBranchChange<Object> change = new MDFBranchChange<>();
    change._branchUUID = branchUuid;
    change._branchName = branchName;
    fire(ModelObject.of(mdfObject), change, null, false);
    MDFBranchEvent event = new MDFBranchEvent() {

      @Override
      public Object getChangedUUID() {
        return branchUuid;
      }

      @Override
      public Object getChangedValue() {
        return branchName;
      }

      @Override
      public Object getOldValue() {
        return old;
      }
    };
    _branchListeners.forEach(listener -> listener.accept(event));
  }

  @Override
  public Map<String, String> getBranchesUuid2NameMap() {
    return Collections.unmodifiableMap(_branchNames);
  }

  @Override
  public void addContextUUIDReplacementFor(String originalContextUUID, String replacementContextUUID) {
    _contextReplacements.computeIfAbsent(originalContextUUID, k -> new LinkedHashSet<>()).add(replacementContextUUID);
    MDFContextMappingChange<Object> change = new MDFContextMappingChange<>();
    change._originalContextUuid = originalContextUUID;
    change._mappedContextUuid = replacementContextUUID;
    fire(null, change, null, false);
  }

  @Override
  public Collection<String> getContextUUIDReplacements(String originalContextUUID) {
    return _contextReplacements.getOrDefault(originalContextUUID, Collections.emptySet());
  }

  @Override
  public Map<String, Set<String>> getContextUUIDReplacementsMap() {
    return Collections.unmodifiableMap(_contextReplacements);
  }

  @Override
  public Collection<String> getOriginalContextUUIDsHavingReplacements() {
    return _contextReplacements.keySet();
  }

  // ---- services

  @Override
  public IMDFModelAccess<?, ?> getDB() {
    return _modelAccess;
  }

  /** Lets the package work with another model access (store) than its in-memory one. */
  public void setDB(IMDFModelAccess<?, ?> modelAccess) {
    _modelAccess = modelAccess;
  }

  @Override
  public synchronized IMDFScopeHandler getMdfScopeHandler() {
    if (_scopeHandler == null) {
      _scopeHandler = new MDFClientScopeHandler(this);
      _scopeHandler.init();
    }
    return _scopeHandler;
  }

  /**
   * Gives the package a local workspace in the directory: the local rich text database lies in its
   * folder "richtext", and a {@link FileManager} keeps the local copies of the managed files in its
   * folder "files". Without a workspace the package has no file manager and no valid rich text
   * database.
   */
  public synchronized void setWorkspaceDirectory(File directory) {
    _workspaceDirectory = directory;
    new File(directory, "richtext").mkdirs(); //$NON-NLS-1$
    _fileManager = new FileManager(this, new File(directory, "files")); //$NON-NLS-1$
  }

  /** The file manager of the workspace; null without a workspace. */
  @Override
  public IMDFFileManager getFileManager() {
    return _fileManager;
  }

  /**
   * The workspace's folder "richtext"; without a workspace a scratch folder (created on first use)
   * that takes rich texts unpacked from a model file but holds no valid database.
   */
  @Override
  public synchronized File getRichTextWorkspaceDirectory() {
    if (_workspaceDirectory != null) {
      return new File(_workspaceDirectory, "richtext"); //$NON-NLS-1$
    }
    if (_scratchRichTextDirectory == null) {
      try {
        _scratchRichTextDirectory = java.nio.file.Files.createTempDirectory("richtext").toFile(); //$NON-NLS-1$
      }
      catch (IOException e) {
        throw new java.io.UncheckedIOException(e);
      }
    }
    return _scratchRichTextDirectory;
  }

  @Override
  public synchronized boolean isRichTextWorkspaceDirectoryValid() {
    return _workspaceDirectory != null;
  }

  @Override
  public boolean isRichtextDBCheckpointDisabled() {
    return false;
  }

  @Override
  public boolean isRightsManagementActive() {
    return false;
  }

  @Override
  public boolean isDelayedCheckout() {
    return false;
  }

  /** The plain authority provider: no object is an authority assignment, nothing is denied. */
  @Override
  public IAuthorityProvider<?, ?, ?> getAuthorityProvider() {
    return NO_AUTHORITIES;
  }

  private static final IAuthorityProvider<Object, Object, Object> NO_AUTHORITIES =
      new IAuthorityProvider<Object, Object, Object>() {

        @Override
        public Collection<? extends MDFObject> getAuthorityRelevantChildren(MDFObject artefact) {
          return Collections.emptyList();
        }

        @Override
        public MDFObject getProtectedArtefactOfAuthorityAssignment(MDFObject authorityAssignment) {
          return null;
        }

        @Override
        public boolean isCheckoutBranchDenied(MDFObject artefact) {
          return false;
        }

        @Override
        public boolean isCheckoutRevisionDenied(MDFObject artefact) {
          return false;
        }

        @Override
        public void setEnableWhitelistCheckMode(boolean enable) {
          // nothing is hidden here
        }
      };

  /** Passes every object of the package to the action (nothing is filtered here). */
  @Override
  public void forEachArtifactUnfiltered(Consumer<Object> action) {
    objects().forEach(object -> action.accept(object.self()));
  }

  /** The access filters are kept; nothing is hidden from the single user here. */
  @Override
  public IAccessFilterProvider getAccessFilterProvider() {
    return new IAccessFilterProvider() {

      @Override
      public void registerFilter(IAccessFilter filter) {
        _accessFilters.add(filter);
      }

      @Override
      public void deregisterFilter(IAccessFilter filter) {
        _accessFilters.remove(filter);
      }
    };
  }

  @Override
  public IModelCacheAccess getModelCacheAccess() {
    return null;
  }

  @Override
  public boolean hasRandomAccessModelCache() {
    return false;
  }

  @Override
  public IIncompletelyLoadedArtefactsFacade getIncompletelyLoadedArtefactsFacade() {
    return Collections::emptyList;
  }

  @Override
  public void addMDFExtension(IMDFExtension extension) {
    _extensions.add(extension);
  }

  @Override
  public Collection<IMDFExtension> getAllMDFExtensions() {
    return Collections.unmodifiableList(_extensions);
  }

  /** The live list of the structured sync clone extensions (none unless added). */
  @Override
  public Collection<IStructuredSyncCloneExtension> getStructuredSyncCloneExtensions() {
    return _structuredSyncCloneExtensions;
  }

  @Override
  public MDFUndoManager getUndoManager() {
    return _undoManager;
  }

  @Override
  public void enlistUndo(MDFUndoableAction action) {
    _undoManager.enlistUndo(action);
  }

  // ---- state queries

  boolean is(Mode mode) {
    return Boolean.TRUE.equals(_modes.get(mode));
  }

  @Override
  public boolean isCheckAccess() {
    return _checkAccess;
  }

  @Override
  public boolean isMerging() {
    return is(Mode.MERGING);
  }

  @Override
  public boolean isInUnload() {
    return is(Mode.UNLOAD);
  }

  @Override
  public boolean isAutoOrMarkerAttributeSetting() {
    return is(Mode.AUTO_OR_MARKER_SETTING);
  }

  @Override
  public boolean isExecWithIgnoreCheckInStatesAndLocks() {
    return is(Mode.IGNORE_CHECK_IN_STATES_AND_LOCKS);
  }

  @Override
  public boolean isExecutingFeatureChangeCallbacks() {
    return false;
  }

  @Override
  public boolean isInTrustedModelChange() {
    return is(Mode.MERGING) || is(Mode.RELOAD) || is(Mode.UNLOAD);
  }

  boolean isChangedMarkerSetting() {
    return !is(Mode.CHANGED_MARKER_DISABLED);
  }

  /**
   * Whether the object may change: always, unless access is checked and it is not checked out; in
   * the ignore-check-in-states mode it may change and its missing check-out is recorded.
   */
  boolean mayChange(ModelObject object) {
    if (!_checkAccess || object.isCheckedout() || is(Mode.ALLOWED_READ_ONLY_CHANGE)) {
      return true;
    }
    if (_ignoreResult != null) {
      _ignoreResult.putMissingArtefactState(object.wrap(), ModifiableState.CHECKED_OUT);
      return true;
    }
    return false;
  }

  @Override
  public boolean isRightsManagementInitiallyEnabled() {
    return _rightsManagementInitiallyEnabled;
  }

  @Override
  public void setRightsManagementInitiallyEnabled(boolean enabled) {
    _rightsManagementInitiallyEnabled = enabled;
  }

  @Override
  public boolean hasWriteAccessDuringCreationCached(MDFClass<?> mdfClass, String attributeName) {
    return true;
  }

  @Override
  public void refreshAuthorityManagement() {
    // no authorities
  }

  @Override
  public void forceReInitDefaultValueService() {
    // no default value service
  }

  @Override
  public void checkStructuredSync() {
    // no structured sync
  }

  @Override
  public int getObjectStatusFlagConsideredForUndo() {
    return _objectStatusFlagConsideredForUndo;
  }

  @Override
  public void setObjectStatusFlagConsideredForUndo(int flags) {
    _objectStatusFlagConsideredForUndo = flags;
  }

  @Override
  public void addObjectStatusFlagConsideredForUndo(int flags) {
    _objectStatusFlagConsideredForUndo |= flags;
  }

  @Override
  public IIgnoreCheckInStatesAndLocksResult getIgnoreCheckInStatesAndLocksResult() {
    return _ignoreResult;
  }

  /** The missing states recorded while check-in states and locks are ignored. */
  private static final class IgnoreResult implements IIgnoreCheckInStatesAndLocksResult {

    private final Map<MDFObjectWrapper, EnumSet<ModifiableState>> _missingStates = new LinkedHashMap<>();

    private final Map<String, String> _checkoutReservations = new LinkedHashMap<>();

    @Override
    public void addCheckoutReservation(String versionId, String uuid) {
      _checkoutReservations.put(versionId, uuid);
    }

    @Override
    public boolean canAdd() {
      return true;
    }

    @Override
    public Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStates() {
      return _missingStates;
    }

    @Override
    public void putMissingArtefactState(MDFObjectWrapper wrapper, ModifiableState missingState) {
      _missingStates.computeIfAbsent(wrapper, w -> EnumSet.noneOf(ModifiableState.class)).add(missingState);
    }

    @Override
    public void removeMissingArtifactState(MDFObjectWrapper wrapper, ModifiableState missingState) {
      EnumSet<ModifiableState> states = _missingStates.get(wrapper);
      if (states != null) {
        states.remove(missingState);
        if (states.isEmpty()) {
          _missingStates.remove(wrapper);
        }
      }
    }

    /** Relations are not tracked per change here. */
    @Override
    public LocallyChangedRelations getChangeRelations() {
      return source -> relationName -> Collections.emptyList();
    }

    @Override
    public MDFObjectWrapper getMDFObjectWrapper(String uuid) {
      return _missingStates.keySet().stream().filter(w -> uuid.equals(w.getUuid())).findFirst().orElse(null);
    }
  }

  // ---- operations and modes

  @Override
  public MDFAutoCloseable operation() {
    operationStarted();
    return this::operationFinished;
  }

  @Override
  public void operationStarted() {
    if (_operationDepth++ == 0) {
      _undoManager.beginStep();
    }
  }

  @Override
  public void operationFinished() {
    if (_operationDepth > 0 && --_operationDepth == 0) {
      _undoManager.endStep();
      deliverSummarized();
    }
  }

  /** Sets the mode to the value until the returned closeable is closed; then the old value is back. */
  MDFAutoCloseable exec(Mode mode, boolean value) {
    Boolean old = _modes.put(mode, value);
    if (mode == Mode.IGNORE_CHECK_IN_STATES_AND_LOCKS && value && _ignoreResult == null) {
      _ignoreResult = new IgnoreResult();
    }
    return () -> {
      _modes.put(mode, old);
      if (mode == Mode.IGNORE_CHECK_IN_STATES_AND_LOCKS && !is(mode)) {
        _ignoreResult = null;
      }
    };
  }

  private <T, E extends Exception> T run(Mode mode, ICallable<T, E> callable) throws E {
    try (MDFAutoCloseable closeable = exec(mode, true)) {
      return callable.call();
    }
  }

  @Override
  public MDFAutoCloseable execAsReload() {
    return exec(Mode.RELOAD, true);
  }

  @Override
  public MDFAutoCloseable execAsUnload() {
    return exec(Mode.UNLOAD, true);
  }

  @Override
  public MDFAutoCloseable execWithAllowedReadOnlyChange() {
    return exec(Mode.ALLOWED_READ_ONLY_CHANGE, true);
  }

  @Override
  public MDFAutoCloseable execWithAuthorityManagementDisabled() {
    return exec(Mode.AUTHORITY_DISABLED, true);
  }

  @Override
  public MDFAutoCloseable execWithAuthorityManagementEnabled() {
    return exec(Mode.AUTHORITY_DISABLED, false);
  }

  @Override
  public MDFAutoCloseable execWithTemporaryEnabledAuthority() {
    return exec(Mode.TEMPORARY_ENABLED_AUTHORITY, true);
  }

  @Override
  public MDFAutoCloseable execWithVisibleObjectsFilter() {
    return exec(Mode.VISIBLE_OBJECTS_FILTER, true);
  }

  @Override
  public MDFAutoCloseable execWithAutoOrMarkerAttributeSetting() {
    return exec(Mode.AUTO_OR_MARKER_SETTING, true);
  }

  @Override
  public MDFAutoCloseable execWithChangeDocumentationDisabled() {
    return exec(Mode.CHANGE_DOCUMENTATION_DISABLED, true);
  }

  @Override
  public MDFAutoCloseable execWithDisabledChangedMarkerSettingExceptOriginReuseUnitChangedMarker() {
    return exec(Mode.CHANGED_MARKER_DISABLED, true);
  }

  @Override
  public MDFAutoCloseable execWithDisabledDefaultMarkerAttributeSetting() {
    return exec(Mode.DEFAULT_MARKER_DISABLED, true);
  }

  @Override
  public MDFAutoCloseable execWithDisabledDefaultValueServices() {
    return exec(Mode.DEFAULT_VALUE_SERVICES_DISABLED, true);
  }

  @Override
  public MDFAutoCloseable execWithDisabledDeleteRootGeneration() {
    return exec(Mode.DELETE_ROOT_GENERATION_DISABLED, true);
  }

  @Override
  public MDFAutoCloseable execWithDisabledFeatureChangeCallbacks() {
    return exec(Mode.FEATURE_CALLBACKS_DISABLED, true);
  }

  @Override
  public MDFAutoCloseable execWithFeatureCallbackEventsMarkedReadOnly() {
    return exec(Mode.FEATURE_CALLBACK_EVENTS_READ_ONLY, true);
  }

  @Override
  public MDFAutoCloseable execWithDisabledFlushingRichTexts() {
    return exec(Mode.FLUSHING_RICH_TEXTS_DISABLED, true);
  }

  @Override
  public MDFAutoCloseable execWithDisabledReloadingOfRichTexts() {
    return exec(Mode.RELOADING_RICH_TEXTS_DISABLED, true);
  }

  @Override
  public MDFAutoCloseable execWithDisabledStructuredSyncCheck() {
    return exec(Mode.STRUCTURED_SYNC_CHECK_DISABLED, true);
  }

  @Override
  public MDFAutoCloseable execWithDisabledSyncContainers() {
    return exec(Mode.SYNC_CONTAINERS_DISABLED, true);
  }

  @Override
  public MDFAutoCloseable execWithDynamicLoadDisabled() {
    return exec(Mode.DYNAMIC_LOAD_DISABLED, true);
  }

  @Override
  public MDFAutoCloseable execWithDynamicLoadDisabledForAllThreads() {
    return exec(Mode.DYNAMIC_LOAD_DISABLED, true);
  }

  @Override
  public MDFAutoCloseable execWithDynamicLoadEnabled() {
    return exec(Mode.DYNAMIC_LOAD_DISABLED, false);
  }

  @Override
  public MDFAutoCloseable execWithIgnoreCheckInStatesAndLocks() {
    return exec(Mode.IGNORE_CHECK_IN_STATES_AND_LOCKS, true);
  }

  @Override
  public MDFAutoCloseable execWithIgnoreCheckinStatesInStorageForIllegalChanges() {
    return exec(Mode.IGNORE_CHECK_IN_STATES_IN_STORAGE, true);
  }

  @Override
  public MDFAutoCloseable execWithIsMerging() {
    return exec(Mode.MERGING, true);
  }

  @Override
  public MDFAutoCloseable execWithIsMerging(boolean isMerging) {
    return exec(Mode.MERGING, isMerging);
  }

  @Override
  public <T> T runAuthorityManagementDisabled(Callable<T> callable) throws Exception {
    return run(Mode.AUTHORITY_DISABLED, callable::call);
  }

  @Override
  public void runAuthorityManagementDisabled(Runnable action) {
    try (MDFAutoCloseable closeable = exec(Mode.AUTHORITY_DISABLED, true)) {
      action.run();
    }
  }

  @Override
  public <T, E extends Exception> T runAuthorityManagementDisabled(ICallable<T, E> callable) throws E {
    return run(Mode.AUTHORITY_DISABLED, callable);
  }

  @Override
  public <T, E extends Exception> T runWithTemporaryEnabledAuthority(ICallable<T, E> callable) throws E {
    return run(Mode.TEMPORARY_ENABLED_AUTHORITY, callable);
  }

  @Override
  public <T, E extends Exception> T runDisabledSyncContainers(ICallable<T, E> callable) throws E {
    return run(Mode.SYNC_CONTAINERS_DISABLED, callable);
  }

  @Override
  public <T, E extends Exception> T runWithDisabledExtendedMove(ICallable<T, E> callable) throws E {
    return run(Mode.EXTENDED_MOVE_DISABLED, callable);
  }

  @Override
  public <T, E extends Exception> T runWithNecessaryStatesForModelLoading(ICallable<T, E> callable) throws E {
    return run(Mode.MODEL_LOADING, callable);
  }

  @Override
  public <T, E extends Exception> T runWithFixingRevisionBranch4NonVersionObjects(ICallable<T, E> callable)
      throws E {
    return run(Mode.FIXING_REVISION_BRANCH, callable);
  }

  @Override
  public <T> T runWithStates(Callable<T> callable, List<RunStates> states, Map<?, ?> parameters) throws Exception {
    return this.<T, Exception>runWithStates(callable::call, states, parameters);
  }

  /** Runs the callable with the modes of the states on (TRANSACTIONAL: as one operation). */
  @Override
  public <T, E extends Exception> T runWithStates(ICallable<T, E> callable, List<RunStates> states,
      Map<?, ?> parameters) throws E {
    List<MDFAutoCloseable> closeables = new ArrayList<>();
    try {
      for (RunStates state : states) {
        switch (state) {
          case TRANSACTIONAL:
            closeables.add(operation());
            break;
          case DISABLED_DYNAMIC_LOAD:
            closeables.add(exec(Mode.DYNAMIC_LOAD_DISABLED, true));
            break;
          case AUTHORITY_MANAGMENT_DISABLED:
            closeables.add(exec(Mode.AUTHORITY_DISABLED, true));
            break;
          case DISABLED_CHANGE_DOCUMENTATION:
            closeables.add(exec(Mode.CHANGE_DOCUMENTATION_DISABLED, true));
            break;
          case DISABLED_SYNC_CONTAINERS:
            closeables.add(exec(Mode.SYNC_CONTAINERS_DISABLED, true));
            break;
          default:
            break;
        }
      }
      return callable.call();
    }
    finally {
      Collections.reverse(closeables);
      closeables.forEach(MDFAutoCloseable::close);
    }
  }

  // ---- serialization

  @Override
  public void writeModel(ObjectOutputStream outputStream, SerializationConfiguration configuration)
      throws IOException {
    ModelSerialization.write(this, outputStream, configuration);
  }

  @Override
  public void readModel(ObjectInputStream inputStream, DefaultSerializedModelInfoChecker checker)
      throws IOException, ClassNotFoundException {
    readModel(inputStream, checker, new SerializationConfiguration(), null);
  }

  @Override
  public void readModel(ObjectInputStream inputStream, DefaultSerializedModelInfoChecker checker,
      SerializationConfiguration configuration, IProgressMonitor monitor) throws IOException, ClassNotFoundException {
    ModelSerialization.read(this, inputStream, configuration);
  }

  @Override
  public String toString() {
    return "OutermostPackage[" + _metaModel.getName() + ", " + _contextId + ", " + _objects.size() + " objects]";
  }
}
