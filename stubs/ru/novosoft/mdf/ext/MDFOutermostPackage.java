package ru.novosoft.mdf.ext;

import aquintos.core.mm.container.IModelChangeVisitor;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.mdf.IMDFModelAccess;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.creation.IMDFObjectCreator;
import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.mdf.mmregistry.IMDFMetamodelMetadata;
import aquintos.mdf.scope.IMDFScopeHandler;
import aquintos.mm.impl.m2m.rm3.core.IOutermostPackage;
import aquintos.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.jmi.model.XmiReader;
import javax.jmi.reflect.RefPackage;

import ru.novosoft.mdf.ext.event.MDFBranchEvent;
import ru.novosoft.mdf.ext.event.MDFFeatureListener;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import ru.novosoft.mdf.impl.RunStates;

import vi.mdf.nodsl.modeling.TransitionalMode;
import vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator;

/**
 * Stand-in for the host's outermost package: the model repository of one model. It holds the
 * model objects (by UUID and XMI-ID), the roots, the reuse containers, branch names and context
 * UUID replacements, and gives access to the metamodel, the store, the scope handler and the file
 * manager.
 */
public interface MDFOutermostPackage extends IOutermostPackage<MDFObject>, RefPackage {

  /** Whether the repository fires events for model changes. */
  enum EVENT_POLICY {
    /** Events are fired (the normal policy). */
    ENABLED,
    /** No events are fired. */
    DISABLED
  }

  // --- metamodel ------------------------------------------------------------------------------

  String getMetaModelName();

  String mdfGetModelName();

  String mdfGetModelVersion();

  /** The change id of the metamodel this repository was created with; null if none. */
  String mdfGetMetamodelChangeId();

  /** The Java package prefix of the metamodel's generated interfaces. */
  String mdfGetMetaModelJavaPkgPrefix();

  IMDFMetamodelMetadata getMDFMetamodelMetadata();

  TransitionalMode getTransitionalMode();

  boolean hasNamespaceSupport();

  <T_Element, T_Class, T_Enum> IMDFModelBridge<T_Element, T_Class, T_Enum> getBridge();

  /** The same bridge as {@link #getBridge()}. */
  IMDFModelBridge<?, ?, ?> getModelBridge();

  /** The XMI reader of the metamodel (same as {@code getBridge().getXMIReader()}). */
  XmiReader getXMIReader();

  /** The metaobject for the given metaclass (class-proxy) interface. */
  MDFBaseObject getMetaObject(Class<?> classProxyInterface);

  /** The metaclass for the given metaclass (class-proxy) interface. */
  <T extends MDFClass<?>> T getMetaObjectProxy(Class<T> classProxyInterface);

  /** The metaclass whose instances implement the given interface. */
  <T extends MDFObject> MDFClass<T> getMetaObjectProxyFromInterface(Class<T> instanceInterface);

  Map<MDFClass<? extends MDFObject>, MDFRelationInfo> getNonFinalizableServerManagedRelationOwnerClasses();

  IMDFLocalizationSupport getLocalizationSupport();

  /** The primary localization language of the model. */
  Locale getPrimaryLocale();

  // --- objects --------------------------------------------------------------------------------

  /** Creates a model object implementing the given interface. */
  <T extends MDFObject> T create(Class<T> instanceInterface);

  IMDFObjectCreator getMDFObjectCreator();

  IMDFRichTextCreator getMDFRichTextCreator();

  MDFObject getElementByUUID(String uuid);

  MDFObject getElementByXmiId(String xmiId);

  Map<String, MDFObject> getUUID2MDFObject();

  Map<String, MDFObject> getXMIID2MDFObject();

  /** The objects loaded so far, by UUID. */
  Map<String, MDFObject> getLoadedUUID2MDFObject();

  /** The objects loaded so far, by XMI-ID. */
  Map<String, MDFObject> getLoadedXMIID2MDFObject();

  /** The main model root. */
  MDFObject getRoot();

  Set<MDFObject> getRoots();

  /** The objects that must not be changed. */
  Collection<MDFObject> mdfGetReadOnlyArtifacts();

  /** All reuses of the versioned object with the given version id. */
  Collection<MDFObject> getReusesByUUID(String versionId);

  /** The reuses, in the containers of the given container root version, of the object with the given version id. */
  Collection<MDFObject> getReusesByUUID(String containerRootVersionId, String versionId);

  boolean isHiddenArtifact(MDFObject artifact, boolean flag);

  long getNextFreeNumericID();

  // --- reuse containers, branches, contexts ---------------------------------------------------

  boolean hasReusableContainerSupport();

  boolean isSyncContainers();

  Collection<MContainerType<?>> getReusableContainer();

  MContainerType<?> getReusableContainerByUUID(String versionId);

  void addReusableContainer(MContainerType<?> containerType);

  void removeReusableContainer(MContainerType<?> containerType);

  Collection<MContainerInstance<?>> getReusedContainers();

  /** The reused container (instance) with the given context UUID; null if there is none. */
  MContainerInstance<?> getReusedContainerByUUID(String contextUuid);

  void addReusedContainer(MContainerInstance<?> container);

  void removeReusedContainer(MContainerInstance<?> container);

  /** The display name of the branch with the given id; null if unknown. */
  String getBranchName(String branchUuid);

  void addBranchUuid2Name(String branchUuid, String branchName);

  Map<String, String> getBranchesUuid2NameMap();

  void addContextUUIDReplacementFor(String originalContextUUID, String replacementContextUUID);

  Collection<String> getContextUUIDReplacements(String originalContextUUID);

  Map<String, Set<String>> getContextUUIDReplacementsMap();

  Collection<String> getOriginalContextUUIDsHavingReplacements();

  // --- services -------------------------------------------------------------------------------

  IMDFModelAccess<?, ?> getDB();

  IMDFScopeHandler getMdfScopeHandler();

  IMDFFileManager getFileManager();

  /** The local directory holding this model's rich texts; null if there is none. */
  File getRichTextWorkspaceDirectory();

  boolean isRightsManagementActive();

  /** Runs the callable with the given run states in effect. */
  <T> T runWithStates(Callable<T> callable, List<RunStates> states, Map<?, ?> parameters) throws Exception;

  /** Runs the callable with the given run states in effect. */
  <T, E extends Exception> T runWithStates(ICallable<T, E> callable, List<RunStates> states, Map<?, ?> parameters)
      throws E;

  /** Whether check-out is delayed until the first change. */
  boolean isDelayedCheckout();

  IAuthorityProvider<?, ?, ?> getAuthorityProvider();

  // --- events and listeners -------------------------------------------------------------------

  EVENT_POLICY getEventPolicy();

  void setEventPolicy(EVENT_POLICY eventPolicy);

  void addMDFFeatureListener(MDFFeatureListener listener);

  void removeMDFFeatureListener(MDFFeatureListener listener);

  void addMDFRefusedActionListener(IMDFRefusedActionListener listener);

  void removeMDFRefusedActionListener(IMDFRefusedActionListener listener);

  void addMDFBranchChangedListener(Consumer<MDFBranchEvent> listener);

  /** Registers a visitor of model changes under the given purpose. */
  void registerDelta(String purpose, IModelChangeVisitor<?> visitor, boolean ensureTransactionMembership);

  void deregisterDelta(String purpose, boolean ensureTransactionMembership);
}
