package vi.mdf.nodsl.modeling.internal;

import aquintos.core.mm.container.AbstractMDFModelChange;
import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.MDFNoReadAccessProxy;
import aquintos.mdf.MDFObjectProxy;
import aquintos.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.jmi.model.MofClass;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.event.MDFFeatureEvent;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;
import ru.novosoft.mdf.impl.MDFAttributeInfo;

import vi.mdf.nodsl.modeling.IStructuredSyncCloneExtension;
import vi.mdf.nodsl.modeling.internal.authority.IAccessFilterProvider;
import vi.mdf.nodsl.modeling.internal.extension.IMDFExtension;
import vi.mdf.nodsl.modeling.internal.modelcache.IModelCacheAccess;
import vi.mdf.nodsl.modeling.internal.serialization.DefaultSerializedModelInfoChecker;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;

/**
 * Stand-in for the host's internal view of the outermost package (the model repository of one
 * model): execution modes, loading, serialization, proxies and the repository services.
 * <p>
 * The {@code execWith...}/{@code execAs...} methods switch a mode on for the calling code until
 * the returned closeable is closed (try-with-resources); the {@code run...} methods run the given
 * callable in that mode and give its result.
 */
public interface IInternalMDFOutermostPackage extends MDFOutermostPackage {

  // ---- identity and contents

  /** This package (the outermost package of itself). */
  MDFOutermostPackage mdfGetOutermostPackage();

  /** Whether this is a temporary package (e.g. a copy of the model used during a replace). */
  boolean isTemporaryOutermost();

  /** The namespace URIs of the metamodel packages. */
  Set<String> getNsURIs();

  /** The Java class of the metaclass proxy (MDFClass) of the given metaclass. */
  Class<?> getClassClass(MofClass metaClass);

  /** Makes the next free numeric ID at least the given one (e.g. after a merge). */
  void updateNextFreeNumericID(long nextFreeNumericID);

  /** The number of all objects in the package, loaded or not. */
  long getAllObjectsCount();

  /** The loaded objects with the given XMI-IDs (unknown ones are left out). */
  Collection<MDFObject> getElementsByXMIID(Set<String> xmiIds);

  /** The loaded objects with the given UUIDs (unknown ones are left out). */
  Collection<MDFObject> getElementsByUUID(Set<String> uuids);

  /** The objects that are reuses of the artifact with the given (version) UUID. */
  Collection<MDFObject> getReusesByUUID(String uuid);

  /** Replaces the types in the collection by their reuse in the given object's context. */
  void mdfReplaceTypeInCollectionWithReuse(Collection<MDFObject> types, MDFObject contextObject);

  /** Records the name of a branch created for the given object. */
  void addBranchUuid2Name(MDFObject mdfObject, String branchUuid, String branchName);

  /** The default value of the attribute for the object in the given locale, or null. */
  Object getDefaultValue(InternalMDFObject object, MDFAttributeInfo attributeInfo, Locale locale);

  // ---- proxies

  /** The proxy registered for the XMI-ID, or null. */
  AbstractMDFObjectProxy getProxy(String xmiId);

  /** Creates (and registers) a proxy for the artifact with the given XMI-ID. */
  MDFObjectProxy createMDFObjectProxy(String xmiId);

  /** Creates (and registers) a proxy for an artifact with the given XMI-ID that cannot be read. */
  MDFNoReadAccessProxy createNoReadAccessProxy(String xmiId);

  /** Removes the proxy registered for the XMI-ID. */
  void deleteProxy(String xmiId);

  /**
   * Replaces the loaded object with the given UUID and XMI-ID by a proxy (the bundle passes false
   * as the flag).
   */
  void replaceMdfObjectByProxy(String uuid, String xmiId, boolean flag);

  // ---- UUIDs

  boolean areUUIDsDisabled();

  /** Stops the generation of UUIDs for new objects. */
  void disableUUIDs();

  // ---- extensions and services

  void addMDFExtension(IMDFExtension extension);

  Collection<IMDFExtension> getAllMDFExtensions();

  Collection<IStructuredSyncCloneExtension> getStructuredSyncCloneExtensions();

  IAuthorityProvider<?, ?, ?> getAuthorityProvider();

  IAccessFilterProvider getAccessFilterProvider();

  /** The model cache of a model loaded from a server, or null. */
  IModelCacheAccess getModelCacheAccess();

  boolean hasRandomAccessModelCache();

  IIncompletelyLoadedArtefactsFacade getIncompletelyLoadedArtefactsFacade();

  MDFUndoManager getUndoManager();

  /** Adds the action to the current undoable operation. */
  void enlistUndo(MDFUndoableAction action);

  /** The result of the current ignore-check-in-states-and-locks mode, or null outside it. */
  IIgnoreCheckInStatesAndLocksResult getIgnoreCheckInStatesAndLocksResult();

  // ---- state queries

  boolean isCheckAccess();

  boolean isMerging();

  boolean isInUnload();

  boolean isAutoOrMarkerAttributeSetting();

  boolean isExecWithIgnoreCheckInStatesAndLocks();

  boolean isExecutingFeatureChangeCallbacks();

  /** Whether the current change comes from a trusted source (e.g. a merge) and is not recorded. */
  boolean isInTrustedModelChange();

  boolean isRichTextWorkspaceDirectoryValid();

  boolean isRichtextDBCheckpointDisabled();

  boolean isRightsManagementInitiallyEnabled();

  void setRightsManagementInitiallyEnabled(boolean enabled);

  /** Whether the write access to the attribute of new objects of the class is granted (cached). */
  boolean hasWriteAccessDuringCreationCached(MDFClass<?> mdfClass, String attributeName);

  /** Reads the authority management anew (e.g. after the authorizations changed). */
  void refreshAuthorityManagement();

  /** Makes the default value service read its configuration anew. */
  void forceReInitDefaultValueService();

  /** Checks the structured sync of the loaded model. */
  void checkStructuredSync();

  // ---- undo of status flags

  /** The object status flags whose changes are recorded for undo. */
  int getObjectStatusFlagConsideredForUndo();

  void setObjectStatusFlagConsideredForUndo(int flags);

  void addObjectStatusFlagConsideredForUndo(int flags);

  // ---- operations

  /** Runs the code up to close as one operation (one undoable step, one event batch). */
  MDFAutoCloseable operation();

  void operationStarted();

  void operationFinished();

  /** Fires the events collected while a model cache was merged in. */
  void fireLazyModelCacheMergeEvents(Collection<MDFFeatureEvent> featureEvents,
      Collection<AbstractMDFModelChange<Object>> modelChanges);

  // ---- modes

  MDFAutoCloseable execAsReload();

  MDFAutoCloseable execAsUnload();

  MDFAutoCloseable execWithAllowedReadOnlyChange();

  MDFAutoCloseable execWithAuthorityManagementDisabled();

  MDFAutoCloseable execWithAuthorityManagementEnabled();

  MDFAutoCloseable execWithTemporaryEnabledAuthority();

  MDFAutoCloseable execWithVisibleObjectsFilter();

  MDFAutoCloseable execWithAutoOrMarkerAttributeSetting();

  MDFAutoCloseable execWithChangeDocumentationDisabled();

  MDFAutoCloseable execWithDisabledChangedMarkerSettingExceptOriginReuseUnitChangedMarker();

  MDFAutoCloseable execWithDisabledDefaultMarkerAttributeSetting();

  MDFAutoCloseable execWithDisabledDefaultValueServices();

  MDFAutoCloseable execWithDisabledDeleteRootGeneration();

  MDFAutoCloseable execWithDisabledFeatureChangeCallbacks();

  MDFAutoCloseable execWithFeatureCallbackEventsMarkedReadOnly();

  MDFAutoCloseable execWithDisabledFlushingRichTexts();

  MDFAutoCloseable execWithDisabledReloadingOfRichTexts();

  MDFAutoCloseable execWithDisabledStructuredSyncCheck();

  MDFAutoCloseable execWithDisabledSyncContainers();

  /** Disables the dynamic loading for the calling thread. */
  MDFAutoCloseable execWithDynamicLoadDisabled();

  MDFAutoCloseable execWithDynamicLoadDisabledForAllThreads();

  MDFAutoCloseable execWithDynamicLoadEnabled();

  MDFAutoCloseable execWithIgnoreCheckInStatesAndLocks();

  MDFAutoCloseable execWithIgnoreCheckinStatesInStorageForIllegalChanges();

  MDFAutoCloseable execWithIsMerging();

  /** Like {@link #execWithIsMerging()}; the flag says whether the changes count as merged. */
  MDFAutoCloseable execWithIsMerging(boolean isMerging);

  <T> T runAuthorityManagementDisabled(Callable<T> callable) throws Exception;

  <T, E extends Exception> T runAuthorityManagementDisabled(ICallable<T, E> callable) throws E;

  <T, E extends Exception> T runWithTemporaryEnabledAuthority(ICallable<T, E> callable) throws E;

  <T, E extends Exception> T runDisabledSyncContainers(ICallable<T, E> callable) throws E;

  <T, E extends Exception> T runWithDisabledExtendedMove(ICallable<T, E> callable) throws E;

  <T, E extends Exception> T runWithNecessaryStatesForModelLoading(ICallable<T, E> callable) throws E;

  <T, E extends Exception> T runWithFixingRevisionBranch4NonVersionObjects(ICallable<T, E> callable)
      throws E;

  // ---- serialization

  /** Writes the model (or the configured part of it) to the stream. */
  void writeModel(ObjectOutputStream outputStream, SerializationConfiguration configuration)
      throws IOException;

  /** Reads a serialized model into this package; a null checker skips the model info check. */
  void readModel(ObjectInputStream inputStream, DefaultSerializedModelInfoChecker checker)
      throws IOException, ClassNotFoundException;

  /** Like {@link #readModel(ObjectInputStream, DefaultSerializedModelInfoChecker)}, configured. */
  void readModel(ObjectInputStream inputStream, DefaultSerializedModelInfoChecker checker,
      SerializationConfiguration configuration, IProgressMonitor monitor)
      throws IOException, ClassNotFoundException;
}
