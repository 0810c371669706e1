/*
 * Model access that works without locking or revision tracking. It reports exclusive locks as held
 * by the current user and no shared locks, treats every object as new and as its latest revision,
 * answers status operations with OK, and ignores load and hint callbacks. The outermost package,
 * delta model, model info and dynamic load service all come back null. Real work is limited to
 * choosing a file manager by the temporary flag, detecting reusable containers, building a root
 * version id and transforming file names.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.authentication.DefaultLogin;
import aquintos.core.mm.container.MContainerType;
import aquintos.deltamodel.IDeltaModel;
import aquintos.mdf.IMDFModelAccess;
import aquintos.mdf.IModelAccessSupportKnowledge;
import aquintos.mdf.MDFObjectProxy;
import aquintos.mdf.dblayer.IDynamicLoadService;
import aquintos.mdf.dblayer.IModelInfo;
import aquintos.mdf.deltamodel.IConflictResult;
import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.mdf.lock.ILockInformationService;
import aquintos.mdf.util.MaxRevisionCheckedOut;
import aquintos.mdf.util.ObjectAndBranchId;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.model.IModelContext;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.authentication.nodsl.base.server.ILogin;
import vi.mdf.nodsl.modeling.util.filesupport.MDFFileManagerRegistry;

@SuppressWarnings("javadoc")	//Default implementation
public class DefaultMDFModelAccess<T_ModelType, T_ElementType> implements IMDFModelAccess<T_ModelType, T_ElementType> {

	/**
	 * getLoginInfo returns this same object.
	 */
	private ILogin _login = new DefaultLogin();
	private boolean _temporary = false;
	private IModelContext _context;
	/**
	 * Shared by every instance and handed out by getDatabaseSupportKnowledge.
	 */
	private static final IModelAccessSupportKnowledge DEFAULT_MODEL_ACCESS_SUPPORT_KNOWLEDGE = new DefaultMDFModelAccessSupportKnowledge();

	/**
	 * Each instance gets its own freshly generated data store name on its login.
	 */
	public DefaultMDFModelAccess() {
		_login.setDataStoreName(UUIDFactory.createUUID());
	}

	@Override
	public void loadMDFObjectProxies(MDFObject thisObject, String roleOnThisSide, MDFObjectProxy[] oppositeObjectProxies) {

		// nothing to do
	}

	/**
	 * Reports success without changing any state, so isInOfflineMode still returns false.
	 */
	public IStatus switchToOfflineMode() {

		return Status.OK_STATUS;
	}

	@Override
	public boolean isInOfflineMode() {

		return false;
	}

	/**
	 * Reports every object as exclusively locked by the current user, whatever id is passed.
	 */
	@Override
	public boolean isLockedByCurrentUser(String xmiid) {

		return true;
	}

	public boolean isSharedLockedByCurrentUser(String xmiid) {

		return false;
	}

	public boolean isSharedLockedByOtherUser(String xmiid) {

		return false;
	}

	@Override
	public boolean isNewObject(String xmiid) {

		return true;
	}

	@Override
	public Map<String, T_ElementType> getOwnExclusiveLockObjects() {

		return Collections.emptyMap();
	}

	@Override
	public Map<String, T_ElementType> getOwnSharedLockObjects() {

		return Collections.emptyMap();
	}

	/**
	 * True only when the object is non-null, its package supports reusable containers and its
	 * container type has more than one instance; for example, a type with two instances counts as
	 * reused.
	 */
	public boolean hasReusages(MDFObject object) {

		if ((object != null) && object.mdfGetOutermostPackage().hasReusableContainerSupport()
				&& (object.mdfGetMDFContainer().mdfGetContainerType().mdfGetInstancesSize() > 1)) {
			return true;
		}

		return false;
	}

	public void containerChanged(MDFObject object) {

		// nothing to do
	}

	public IMDFFileManager getFileManager() {

		// The lookup key depends on setTemporary; which manager each key yields is decided by the
		// registry.
		String lookupKey = (_temporary) ? "NonSegregatingFileManager" : "FileManager";
		return MDFFileManagerRegistry.getFileManager(lookupKey);
	}

	public void setTemporary(boolean temporary) {

		_temporary = temporary;
	}

	public void loadAllOfType(Class<?> typeName, IProgressMonitor monitor) throws Exception {

		// nothing to do
	}

	@Override
	public final ILogin getLoginInfo() {

		return _login;
	}

	public boolean isConnected() {

		return false;
	}

	/**
	 * The path comes from ModelUniquePathUtils for the login passed in, not for this access's own
	 * login.
	 */
	public String getUniquePath(ILogin login, boolean withProjectName) {

		return ModelUniquePathUtils.getUniquePathFileSystemModel(login, withProjectName);
	}

	public IStatus performPostOperationLockWithConflictCheck(IIgnoreCheckInStatesAndLocksResult requiredStates,
			String operationId, IProgressMonitor monitor) {

		return Status.OK_STATUS;
	}

	public IStatus performPostOperationUpdateAfterConflict(IConflictResult updateConflictResult, IStatus originalStatus,
			IProgressMonitor monitor) {

		return Status.OK_STATUS;
	}

	@Override
	public void hintSubtreeTraverse(MDFObject root) {

		// nothing to do
	}

	public void hintModelTraverse(MDFObject artifact, boolean children, boolean boundary) {

		// nothing to do
	}

	public void prepareContainerTypeInstantiation(MContainerType<?> containerType) {

		// nothing to do
	}

	@Override
	public IDynamicLoadService getDynamicLoadService() {

		return null;
	}

	@Override
	public final IModelContext getContext() {

		return _context;
	}

	/**
	 * The context stays null until this is called; getContext returns whatever was set last.
	 */
	public final void setContext(IModelContext context) {

		this._context = context;
	}

	public void loadMDFObjectProxies(IAdaptable adapter, MDFObjectProxy[] proxies) {
		//nothing
	}

	@Override
	public boolean isCurrentVersionHistoricVersion() {

		return false;
	}

	@Override
	public IModelAccessSupportKnowledge getDatabaseSupportKnowledge() {

		return DEFAULT_MODEL_ACCESS_SUPPORT_KNOWLEDGE;
	}

	public IDeltaModel getDeltaModel() {

		return null;
	}

	/**
	 * Builds a fresh root version id whose object UUID is the object's type UUID, at relative
	 * revision 1; newParent does not affect the result.
	 */
	public ComposedUUID getNewVersionIdForPrepareForReusage(MDFObject mdfObject, MDFObject newParent) {

		ComposedUUID versionId = new ComposedUUID();
		versionId.setObjectUUID(mdfObject.mdfGetTypeUUID());
		versionId.setRelativeRevision(1L);
		versionId.setRoot(true); // this is a root version
		return versionId;
	}

	public boolean isLatestRevision(MDFObject artifact) {

		return true;
	}

	/**
	 * Unlike the other queries, this one throws UnsupportedOperationException instead of returning
	 * a default.
	 */
	public boolean isInBackupOrRestore() {

		throw new UnsupportedOperationException("isInBackupOrRestore is not supported here!");
	}

	public IStatus getMaximumRevisions(
			Map<ObjectAndBranchId, MaxRevisionCheckedOut> objectIdBranchId2maxRevisionCheckedOut) {

		return Status.OK_STATUS;
	}

	public boolean isLockedByForeignModelArtifact() {

		return false;
	}

	public void setLockedByForeignModelArtifact(MDFObject foreignModel) {

	}

	public String createInferredIdentityValue(String xmiId) {

		return null;
	}

	@Override
	public MDFOutermostPackage getOutermostPackage() {

		return null;
	}

	public ILockInformationService getLockInformationService() {

		// Creates a new service on each call, and that service reports no locks.
		return new DefaultLockInformationService();
	}

	public boolean isUpdating() {

		return false;
	}

	public IModelInfo getModelInfo() {

		return null;
	}

	public String getPossibleFileNameForMDFFile(String filenameWithoutLocationAndExtension) {

		// Passes the bare name through UniqueNameUtility's folder-or-file name transformation; no
		// location or extension is added.
		return UniqueNameUtility.transformNameForFolderOrFileInWindows(filenameWithoutLocationAndExtension);
	}

}
