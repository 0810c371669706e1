/*
 * Moves the files attached to an MDF model tree into and out of zip archives, and into the file
 * manager's repository. Export first refreshes locally changed files when the model has a context,
 * then narrows the file set and collects local copies through FileCollector. It writes each file
 * under a folder derived from its composed UUID. Import validates the archive, collects entries
 * through FileCollector, unzips them with Zip64Util and falls back to ZIPUtil, then finalizes
 * differently for backup and non-backup imports. Further helpers build resource-to-checksum maps
 * for putFiles, strip a leading underscore from temporary file ids, and track chains of UUID
 * renames while a model-change visitor is registered.
 */
package vi.mdf.nodsl.modeling.util.filesupport.importexport.file;

import aquintos.core.mm.container.IModelChangeVisitor;
import aquintos.core.mm.container.MDFAttributeChange;
import aquintos.log.Log;
import aquintos.mdf.filesupport.DownloadResult;
import aquintos.mdf.filesupport.FileStoreData;
import aquintos.mdf.filesupport.IFileResource;
import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.mdf.filesupport.PutFilesEnvironment;
import aquintos.mdf.filesupport.filechange.CheckForNewerDocumentsEnvironment;
import aquintos.mdf.filesupport.filehandler.ManagedFilesChangedEvent;
import aquintos.utilities.Pair;
import aquintos.utilities.collections.Ref;
import aquintos.utilities.concurrent.ICallable;
import aquintos.utilities.fileaccess.FileUtil;
import aquintos.utilities.io.UnzipEnvironment;
import aquintos.utilities.io.ZIPUtil;
import aquintos.utilities.io.Zip64Util;
import aquintos.utilities.io.ZipEnvirnoment;
import aquintos.utilities.status.ResultStatus;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;

import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.container.ModelChangeVisitor;
import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;
import vi.mdf.nodsl.modeling.util.filesupport.FileActionsInfoViewPrinterRegistry;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.file.FileCollector.CollectedFilesForExport;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.file.FileCollector.CollectedFilesForImport;
import vi.mdf.nodsl.modeling.util.filesupport.importexport.file.FilesImportInformation.MissingFileInformation;
import vi.mdf.nodsl.modeling.util.filesupport.managedfiles.ManagedFilesListenerHandler;
import vi.status.nodsl.base.IResultStatus;

/**
 * Util for exporting and importing files of file managed part of an MDF model
 * tree
 */
@Keep
@KeepPublicProtectedClassMembers
public class FileExportImportHelper {

	/**
	 * Exports the files passed by their MDFFile instances to the zipOutputStream
	 * passed.
	 * 
	 * @param zipOutputStream
	 *            The ZipStream to export the files into.
	 * @param exportFilesEnvironment
	 *            An Instance of the Parameters to be passed to this function.
	 * @param monitor
	 *            Progress Monitoring
	 * @return the export result
	 */
	public static IResultStatus<FileExportResult> exportFiles(ZipOutputStream zipOutputStream,
			ExportFilesEnvironment exportFilesEnvironment, IProgressMonitor monitor) {
		// Declared outside the try so the finally block can delete the collector's temporary
		// folder whether export returns early, succeeds or throws.
		IPath backupFolder = null;
		// Of the 100 ticks, 20 are split off for the newer-document check, and only when that
		// check runs.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		FileExportResult exportResult = new FileExportResult();
		try {
			Set<MDFFile> files = exportFilesEnvironment.getFiles();

			// An empty set returns an OK status before the next lines read the first element.
			if (files.isEmpty()) {
				return ResultStatus.createOK(exportResult);
			}

			boolean isExportForBackup = exportFilesEnvironment.isExportForBackup();
			// Every file is treated as belonging to the outermost package of whichever file the
			// iterator yields first.
			MDFOutermostPackage outermost = files.iterator().next().mdfGetOutermostPackage();

			// Backups skip the newer-document check, and so do models whose context id is null.
			if (!isExportForBackup && MDFContextUtil.getContextID(outermost) != null) {
				SubMonitor monitorForLocalChangesCheck = subMonitor.split(20);
				updateLocallyChangedFiles(outermost, files, monitorForLocalChangesCheck);
			}

			// get all MDFFiles to export, filtered if only managed files are
			// requested
			Set<MDFFile> filesToExport = getFilesToExport(exportFilesEnvironment, files, outermost);

			// collect the files to export
			IResultStatus<?> toExport = FileCollector.collectForExport(filesToExport, exportFilesEnvironment, outermost,
					exportResult, subMonitor);

			// The collector yields either collected files, which carry a backup folder to delete
			// later, or a DownloadResult. A DownloadResult is copied into the export result, so
			// the caller sees it even when the status below is not OK.
			if (toExport.getResult() instanceof CollectedFilesForExport) {
				backupFolder = ((CollectedFilesForExport) toExport.getResult()).getBackupFolder();
			} else if (toExport.getResult() instanceof DownloadResult) {
				exportResult.setDownloadResult((DownloadResult) toExport.getResult());
			}
			// On a non-OK status the collector's status is returned together with the partial
			// result, and finally still removes the backup folder.
			if (!toExport.isOK()) {
				return ResultStatus.createResultStatus(toExport, exportResult);
			}

			// The same skip list goes both into the per-file entry merge and into the zip
			// environment's ignore list.
			exportFiles(zipOutputStream, (CollectedFilesForExport) toExport.getResult(),
					Arrays.asList(".svn", ".pv"));

		} catch (IOException e1) {
			// An IOException is only logged and stored, and the method still returns an OK status,
			// so callers must check the result's exception.
			Log.logException(Messages.EXCEPTION_MSG, e1);
			exportResult.setException(e1);
		} finally {
			subMonitor.done();
			if (backupFolder != null) {
				FileUtil.deleteDir(backupFolder.toFile());
			}
		}
		return ResultStatus.createOK(exportResult);
	}

	/**
	 * Returns the input set itself unless only managed files are requested; in that case
	 * FileCollector filters it against the model's file manager.
	 */
	private static Set<MDFFile> getFilesToExport(ExportFilesEnvironment exportFilesEnvironment, Set<MDFFile> files,
			MDFOutermostPackage outermost) {
		Set<MDFFile> filesToExport = files;
		boolean isOnlyManagedFiles = exportFilesEnvironment.isOnlyManagedFiles();
		if (isOnlyManagedFiles) {
			filesToExport = FileCollector.filterOutManagedFiles(files, outermost.getFileManager());
		}
		return filesToExport;
	}

	private static void updateLocallyChangedFiles(MDFOutermostPackage outermost, Set<MDFFile> files,
			IProgressMonitor monitorForLocalChangesCheck) {
		IMDFFileManager fileManager = outermost.getFileManager();
		if (fileManager != null) {
			// Checks the given files in BOTH mode. With no file manager, nothing is checked.
			fileManager.checkForNewerDocumentsAvailable(
					CheckForNewerDocumentsEnvironment.artifacts(files).setMode(CheckForNewerDocumentsEnvironment.MODE.BOTH),
					monitorForLocalChangesCheck);
		}
	}

	private static void exportFiles(ZipOutputStream zipOutputStream, CollectedFilesForExport collectedFilesForExport,
			List<String> entriesToSkip) throws IOException {

		// One map from zip entry name to local file is shared by all collected files, so the whole
		// archive is written in a single Zip64Util call. The caller's monitor is not used in this
		// method.
		Map<String, File> zipEntriesToFiles = new HashMap<>();

		for (Entry<MDFFile, File> fileToExport : collectedFilesForExport.getFiles().entrySet()) {
			MDFFile mdfFile = fileToExport.getKey();
			File file = fileToExport.getValue();

			ZipEntryWrapper zipEntryWrapper = new ZipEntryWrapper();
			// Each file's entries are rooted in the folder produced by getFolderNameInZip for that
			// MDFFile.
			zipEntryWrapper.setRootFolder(getFolderNameInZip(mdfFile));
			zipEntryWrapper.setFile(file);

			ZipEntryWrapper.mergeZipEntriesAndRelatedFiles(zipEntryWrapper, entriesToSkip, zipEntriesToFiles);
		}
		ZipEnvirnoment zipEnvirnoment = ZipEnvirnoment.create().addEntriesToIgnore(entriesToSkip)
				.addZipEntries(zipEntriesToFiles);
		Zip64Util.zipEntries(zipOutputStream, zipEnvirnoment, new NullProgressMonitor());
	}

	/**
	 * Gets folder in zip, which should be created for {@link MDFFile}.
	 * 
	 * @param mdfFile
	 *            {@link MDFFile}
	 * @return zip folder name
	 */
	public static String getFolderNameInZip(MDFFile mdfFile) {
		String uuid = mdfFile.mdfGetUUID();
		return getFolderNameInZip(uuid);
	}

	/**
	 * Gets folder in zip, which is identified by <b>uuid</b>.
	 * 
	 * @param uuid
	 *            String
	 * @return zip folder name
	 */
	public static String getFolderNameInZip(String uuid) {
		// The context UUID is cleared and the local reuse sequence is set to -1 before toString.
		// As a result, the same file in different contexts or reuse sequences maps to one folder
		// name, and getResourcesToStore can find extracted files under a migration path with the
		// same name.
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
		composedUUID.setContextUUID(null);
		composedUUID.setLocalReuseSequence(-1);

		return composedUUID.toString();
	}

	/**
	 * Stores files, which are imported to repository when creating model.
	 * 
	 * @param outermostPackage
	 *            created model
	 * @param monitor
	 *            IProgressMonitor
	 * @return IStatus of the store operation
	 */
	@SneakyThrows
	public static IStatus storeImportedFilesInRepositoryForInitModel(MDFOutermostPackage outermostPackage,
			IProgressMonitor monitor) {
		FilesImportInformation info = new FilesImportInformation();
		IMDFFileManager fileManager = outermostPackage.getFileManager();
		// Covers every MDFFile that the file manager relates to the model root.
		List<MDFFile> files = new ArrayList<>(
				fileManager.getRelatedMdfFiles(Collections.singletonList(outermostPackage.getRoot())));
		// Storing runs inside the model-init mode. Try-with-resources ends that mode even if
		// storing throws. The file id is not kept, and the store is flagged as coming from init;
		// the filled info object is not passed back.
		try (MDFAutoCloseable closable = fileManager.execWithEnabledModelInit()) {
			return storeImportedFilesInRepository(new HashSet<>(files), outermostPackage, false, info, true, monitor);
		}
	}

	/**
	 * Stores the given files in the repository of the file manager; this will
	 * not change fileId of {@link MDFFile} instances.
	 * 
	 * @param filesToStore
	 *            to be stored of IMDFFileManager
	 * @param outermost
	 *            MDFOutermostPackage
	 * @param filesImportInformation
	 *            information related to the files
	 * @param initializeDbOperation
	 *            whether the store is done during model initialization
	 * @param monitor
	 *            IProgressMonitor
	 * @return IStatus
	 */
	public static IStatus storeImportedFilesInRepositoryKeepFileId(Collection<MDFFile> filesToStore,
			MDFOutermostPackage outermost, FilesImportInformation filesImportInformation,
			boolean initializeDbOperation, IProgressMonitor monitor) {
		return storeImportedFilesInRepository(filesToStore, outermost, true, filesImportInformation, initializeDbOperation,
				monitor);
	}

	private static IStatus storeImportedFilesInRepository(Collection<MDFFile> filesToStore,
			MDFOutermostPackage outermost, boolean keepFileId,
			FilesImportInformation filesImportInformation, boolean isFromInit, IProgressMonitor monitor) {
		// A Ref is used so that getResourcesToStore can add up the sizes of local copies, which
		// PutFilesEnvironment then receives.
		Ref<Long> totalBytes = new Ref<>(0L);
		Map<IFileResource, FileStoreData> resourceToStore = getResourcesToStore(filesToStore, outermost,
				filesImportInformation, totalBytes, null);
		return storeImportedFileResourcesInRepository(resourceToStore, outermost, keepFileId, totalBytes.getValue(),
				isFromInit, monitor);

	}

	/**
	 * Resolves each file's resource either from the migration directory plus its zip folder name,
	 * or from the file itself. A resource with a file id is recorded as imported. It is queued
	 * with a checksum when it has a local copy; otherwise it is reported missing and its id
	 * shortened, but only when dummy creation is enabled. A resource without a file id is reported
	 * missing. A null resource is skipped.
	 */
	public static Map<IFileResource, FileStoreData> getResourcesToStore(Collection<MDFFile> filesToStore,
			MDFOutermostPackage outermost, FilesImportInformation filesImportInformation,
			Ref<Long> totalBytes, String migrationStepFilePath) {
		IMDFFileManager fileManager = outermost.getFileManager();
		Map<IFileResource, FileStoreData> resourceToStore = new HashMap<>();
		IFileResource resource = null;
		for (MDFFile file : filesToStore) {
			// A null and an empty migration path both mean the file's own resource is used.
			if (migrationStepFilePath != null && !migrationStepFilePath.isEmpty()) {
				IPath filePath = new Path(migrationStepFilePath).append(getFolderNameInZip(file));
				resource = fileManager.getResourceFromDirectory(file, filePath);
			} else {
				resource = file.getFile();
			}
			if (resource != null && resource.getFileId() != null) {
				filesImportInformation.addFilesImported(file, fileManager, resource.getFile());
				if (resource.hasLocalCopy()) {
					addToResourceList(resource, resourceToStore, totalBytes, fileManager);
				} else if (isDummyFileCreationEnabled()) {
					FilesImportInformation.MissingFileInformation newInfo = new MissingFileInformation(resource);
					filesImportInformation.addMissingFileInformation(newInfo);
					// Documents are imported with temporary name
					FileExportImportHelper.shortenFileIdIfNecessary(file);
				}
			} else if (resource != null) { // file id from resource is null,
											// signal error
				FilesImportInformation.MissingFileInformation newInfo = new MissingFileInformation(resource);
				filesImportInformation.addMissingFileInformation(newInfo);
			}
		}
		return resourceToStore;
	}

	public static IStatus storeImportedFileResourcesInRepository(
			Map<IFileResource, FileStoreData> resourceToStore, MDFOutermostPackage outermost,
			boolean keepFileId, long totalBytes, boolean isFromInit, IProgressMonitor monitor) {
		// An empty map returns OK without looking up the file manager.
		if (resourceToStore.isEmpty()) {
			return Status.OK_STATUS;
		}
		
		PutFilesEnvironment putFilesEnvirnoment = new PutFilesEnvironment(resourceToStore, totalBytes, isFromInit);
		putFilesEnvirnoment.setCommitComment(""); //$NON-NLS-1$
		// This flag is the only difference between the init-model store (false) and the
		// keep-file-id store (true).
		putFilesEnvirnoment.setKeepFileId(keepFileId);
		IMDFFileManager fileManager = outermost.getFileManager();
		return fileManager.putFiles(putFilesEnvirnoment, monitor);
	}

	private static void addToResourceList(IFileResource resource, Map<IFileResource, FileStoreData> resourceToStore,
			Ref<Long> totalBytes, IMDFFileManager fileManager) {
		// Each queued resource adds its size. For example, sizes 100 and 250 give totalBytes 350.
		totalBytes.setValue(totalBytes.getValue() + resource.getSize());
		String checkSum = resource.getCheckSum();
		// A stored checksum is reused; only a null or empty one makes the file manager calculate
		// it from the local file.
		if (checkSum == null || checkSum.isEmpty()) {
			checkSum = fileManager.calculateChecksum(resource.getFile());
		}
		FileStoreData fsd = new FileStoreData(checkSum);
		resourceToStore.put(resource, fsd);
	}

	/**
	 * Resets the user-confirmation of imported file actions.
	 * 
	 * @see FileActionsInfoViewPrinterRegistry#getResultPrinter()
	 */
	public static void resetConfirmationOfImportOfMangedFiles() {
		FileActionsInfoViewPrinterRegistry//
				.getResultPrinter()//
				.resetShowFileActionQuestionWithToggle();
	}

	public static boolean isDummyFileCreationEnabled() {
		// Re-reads the JVM system property on each call. It is true only if the property is set to
		// "true", ignoring case.
		return Boolean.getBoolean("enableDummyFileCreation");//$NON-NLS-1$
	}

	/**
	 * Removes the leading "_" of the file id, if the file id is marked as
	 * temporary and dummy file creation is enabled.
	 * 
	 * @param mdfFile
	 *            to be shortened if necessary
	 */
	public static void shortenFileIdIfNecessary(MDFFile mdfFile) {
		shortenFileIdIfNecessary(Collections.singletonList(mdfFile));
	}

	/**
	 * Unlike the collection variant, this does not check the dummy-creation flag, and it writes
	 * fileID through mdfSetValue instead of mdfSetFileID with a file manager. It returns false
	 * when it shortened the id and true when it left it unchanged: "_abc" becomes "abc" and the
	 * method returns false.
	 */
	public static boolean internalShortenFileIdIfNecessary(MDFFile mdfFile) {
		if (isFileNameTemporary(mdfFile)) {
			mdfFile.mdfSetValue("fileID", mdfFile.mdfGetFileID().substring(1)); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	public static void shortenFileIdIfNecessary(Collection<MDFFile> files) {
		// Returns before the first file's outermost package is read, so an empty collection needs
		// no model.
		if (files.isEmpty() || !isDummyFileCreationEnabled()) {
			return;
		}
		MDFOutermostPackage outermostPackage = files.iterator().next().mdfGetOutermostPackage();
		// The first file's file manager is used to set the id of every file in the collection.
		IMDFFileManager fileManager = outermostPackage.getFileManager();
		files.stream() //
				.filter(FileExportImportHelper::isFileNameTemporary) //
				.forEach(file -> file.mdfSetFileID(file.mdfGetFileID().substring(1), fileManager));
	}

	/**
	 * Checks whether the file id starts with an "_", which marks it as a
	 * temporary (clear text) file id as in {@link MDFFile#mdfGetFileID()}.
	 * 
	 * @param mdfFile
	 * @return true if the given document is a temporary document otherwise false
	 */
	public static boolean isFileNameTemporary(MDFFile mdfFile) {
		// A null file, a null id and an empty id all count as not temporary. Callers therefore
		// call substring(1) only on ids of at least one character that begin with "_".
		if (mdfFile == null || mdfFile.mdfGetFileID() == null || mdfFile.mdfGetFileID().length() == 0) {
			return false;
		}
		return mdfFile.mdfGetFileID().startsWith("_"); //$NON-NLS-1$
	}

	@SneakyThrows
	public static FileImportResult importFiles(ImportFilesEnvironment importFilesEnvirnoment, IProgressMonitor monitor) {
		if (!importFilesEnvirnoment.isImportFromInitModel()) {
			return importFilesInternal(importFilesEnvirnoment, monitor);
		}
		// For imports from the init model, the whole import runs in the file manager's model-init
		// mode, which closes on every exit. @SneakyThrows lets exceptions from close propagate
		// without being declared.
		try (MDFAutoCloseable closable = importFilesEnvirnoment.getOutermostPackage().getFileManager()
				.execWithEnabledModelInit()) {
			return importFilesInternal(importFilesEnvirnoment, monitor);
		}
	}

	/**
	 * Imports previously exported files from the zip file of the given
	 * environment into the model tree of its outermost package.
	 * 
	 * @param importFilesEnvironment
	 *            the files to import, the input zip file and the target model
	 *            tree
	 * @param monitor
	 *            Progress Monitoring
	 * @return the import result
	 */
	private static FileImportResult importFilesInternal(ImportFilesEnvironment importFilesEnvironment,
			IProgressMonitor monitor) {
		// The 60 ticks are spent as three worked(10) steps plus three split(10) slices.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 60);
		subMonitor.subTask(Messages.getString("FileExportImportHelper.importFiles")); //$NON-NLS-1$
		FileImportResult importResult = new FileImportResult();
		Collection<MDFFile> filesToImport = importFilesEnvironment.getFilesToImport();
		// An empty import returns an empty result before the file manager is looked up or the zip
		// is touched.
		if (filesToImport.isEmpty()) {
			return importResult;
		}
		subMonitor.checkCanceled();
		subMonitor.worked(10);
		MDFOutermostPackage outermostPackage = importFilesEnvironment.getOutermostPackage();
		IMDFFileManager fileManager = outermostPackage.getFileManager();
		if (fileManager == null) {
			return importResult;
		}
		// Both this test and checkCanceled end in an OperationCanceledException when the monitor
		// is cancelled.
		if (subMonitor.isCanceled()) {
			throw new OperationCanceledException();
		}
		subMonitor.checkCanceled();
		subMonitor.worked(10);

		File inFile = importFilesEnvironment.getInputFile();

		// A file that is not a zip returns a result with no exception. Only an IOException while
		// checking sets one.
		if (!validateZipFile(inFile, importResult)) {
			return importResult;
		}
		if (subMonitor.isCanceled()) {
			throw new OperationCanceledException();
		}

		subMonitor.checkCanceled();
		subMonitor.worked(10);

		CollectedFilesForImport collectedFilesForImport = FileCollector.collectForImport(importFilesEnvironment,
				fileManager, importResult, subMonitor.split(10));

		subMonitor.checkCanceled();
		try {
			unzipFurtherFiles(inFile, collectedFilesForImport, importResult, subMonitor.split(10));

			subMonitor.checkCanceled();

			// Modification dates are adapted only after the unzip step has returned without
			// throwing.
			FileAttributeAdaptor.adaptLastModificationDate(filesToImport, subMonitor.split(10));
		} catch (RuntimeException e) {
			throw e;
		} catch (IOException e) {
			Log.logException(Messages.EXCEPTION_MSG, e);
			importResult.setException(e);
			return importResult;
		} finally {
			// finalizeImport runs on every exit from the try. The checkCanceled after it can
			// throw, and that exception replaces the return value or any pending exception.
			finalizeImport(importResult, importFilesEnvironment.isImportFromBackup(), collectedFilesForImport,
					outermostPackage);

			subMonitor.checkCanceled();
			subMonitor.done();
		}
		return importResult;
	}

	private static void finalizeImport(FileImportResult importResult, boolean isImportFromBackup,
			CollectedFilesForImport collectedFilesForImport, MDFOutermostPackage outermostPackage) {
		// The non-backup and backup branches are exclusive. Non-backup imports adapt invalid
		// attributes, tell listeners to refill their cache with the changed files, and print the
		// result. Backups only adapt checksum and file size.
		if (!isImportFromBackup) {
			// adapt attributes of imported files in model tree
			FileAttributeAdaptor.adaptInvalidAttributes(importResult.getFiles(), outermostPackage,
					collectedFilesForImport.getChangedFiles(), importResult.getFilesNotInZip());

			ManagedFilesListenerHandler.getInstance().notifyToFillCache(outermostPackage,
					collectedFilesForImport.getChangedFiles(), ManagedFilesChangedEvent.TYPE.ALL);
			FileActionsInfoViewPrinterRegistry.getResultPrinter().printFileImportResult(importResult);
		}
		if (isImportFromBackup) {
			FileAttributeAdaptor.adaptCheckSumAndFileSize(importResult, outermostPackage);
		}
	}

	private static boolean validateZipFile(File inFile, FileImportResult importResult) {
		try {
			// Check if the file is a zip archive
			if (!ZIPUtil.isZipArchive(inFile)) {
				return false;
			}
		} catch (IOException e) {
			Log.logException(Messages.EXCEPTION_MSG, e);
			importResult.setException(e);
			return false;
		}
		return true;
	}

	/**
	 * Resolves in two stages: first through the file's own UUID mapping, then through the caller's
	 * mapping. For example, with file UUID C, own mapping C→B and caller mapping B→A, the result
	 * is A.
	 */
	public static String getOriginalUuid(Map<String, String> newUuid2OldUuidMapping, MDFFile file) {
		Map<String, String> mapping = file.getUUIDMapping();

		String origUUID = getOriginalUuid(mapping, file.getUUID());
		origUUID = getOriginalUuid(newUuid2OldUuidMapping, origUUID);

		return origUUID;
	}

	/**
	 * Follows the chain recursively until a UUID has no entry or maps to itself. For C with {C→B,
	 * B→A}, the lookup gives B, then A, then finds no entry for A and returns A. A null map
	 * returns the input unchanged.
	 */
	public static String getOriginalUuid(Map<String, String> newUuid2OldUuidMapping, String fileUuid) {
		if (newUuid2OldUuidMapping == null) {
			return fileUuid;
		}

		String oldUuid = newUuid2OldUuidMapping.get(fileUuid);
		if (oldUuid != null) {
			// A UUID that maps to itself ends the chain at that UUID.
			if (!oldUuid.equals(fileUuid)) {
				String tempOldUuid = oldUuid;
				oldUuid = getOriginalUuid(newUuid2OldUuidMapping, tempOldUuid);
			} else {
				return fileUuid;
			}
		}
		return oldUuid == null ? fileUuid : oldUuid;
	}

	@SneakyThrows
	private static void unzipFurtherFiles(File file, CollectedFilesForImport collectedFilesForImport,
			FileImportResult importResult, IProgressMonitor monitor) throws IOException {

		// The 15 ticks are spent as 5 up front and 5 in each of the two later phases.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 15);
		// With no entries the archive is never opened, and the zip errors stay unset.
		if (collectedFilesForImport.getZipEntriesToRelatedFils().isEmpty()) {
			return;
		}
		IResultStatus<List<Pair<File, Throwable>>> result = null;
		try {
			boolean readFromNonZip64File = false;

			UnzipEnvironment unzipEnvironment = UnzipEnvironment.create()
					.addZipEntries(collectedFilesForImport.getZipEntriesToRelatedFils());
			subMonitor.worked(5);
			// A ZipException while opening or reading with Zip64Util only flags the fallback.
			// Try-with-resources has closed this archive before the fallback reopens the file.
			try (ZipFile zipInputArchive = new ZipFile(file)) {
				result = Zip64Util.unzipEntries(zipInputArchive, unzipEnvironment, subMonitor.split(5));
			} catch (ZipException e) {
				readFromNonZip64File = true;
			}
			// The fallback reads with ZIPUtil. Otherwise the remaining 5 ticks are consumed, so
			// both paths reach 15.
			if (readFromNonZip64File) {
				result = unzipFromNonZip64File(file, unzipEnvironment, subMonitor.split(5));
			} else {
				subMonitor.worked(5);
			}

		} finally {
			// Zip errors are recorded only if an unzip call returned. An IOException from the
			// fallback leaves them unset and reaches importFilesInternal.
			if (result != null) {
				importResult.setZipErrors(result.getResult());
			}
			subMonitor.checkCanceled();
			subMonitor.done();
		}

	}

	private static IResultStatus<List<Pair<File, Throwable>>> unzipFromNonZip64File(File file,
			UnzipEnvironment unzipEnvironment, IProgressMonitor monitor) throws IOException {
		try (ZipFile zipInputArchive = new ZipFile(file)) {
			return ZIPUtil.unzipEntries(zipInputArchive, unzipEnvironment, monitor);
		}
	}

	public static Collection<MDFFile> parseFileObjects(MDFObject mdfObject) {
		// Returns an empty set when the model has no file manager; otherwise returns the MDFFiles
		// it relates to the object.
		IMDFFileManager fileManager = mdfObject.mdfGetOutermostPackage().getFileManager();
		if (fileManager == null) {
			return Collections.emptySet();
		}
		return fileManager.getRelatedMdfFiles(Collections.singletonList(mdfObject));
	}

	/**
	 * Collects the file resources related to the given mdf object.
	 * 
	 * @param mdfObject
	 *            not <code>null</code> {@link MDFObject}
	 * @return the file resources related to the given mdf object, an empty set
	 *         if there is no file manager
	 */
	public static Collection<IFileResource> parseFileResources(MDFObject mdfObject) {
		IMDFFileManager fileManager = mdfObject.mdfGetOutermostPackage().getFileManager();
		if (fileManager == null) {
			return Collections.emptySet();
		}
		return fileManager.getRelatedFileResources(Collections.singletonList(mdfObject));
	}

	/**
	 * Only files that the file manager classes as config files are logged, deleted in context and
	 * reported with true. Anything else, and the case with no file manager, returns false.
	 */
	public static boolean handleNotFoundConfigurationFolder(MDFFile mdfFile) {
		IMDFFileManager fileManager = mdfFile.mdfGetOutermostPackage().getFileManager();
		if (fileManager == null) {
			return false;
		}
		if (fileManager.isConfigFile(mdfFile)) {
			Log.logInfoText(Messages.getString("FileExportImportHelper.info.removingConfigFile",
					mdfFile.mdfGetOrigFileName()));
			mdfFile.mdfDeleteInContext();
			return true;
		}

		return false;

	}

	/**
	 * Keeps the map keyed by the current UUID, pointing at the earliest known UUID. A rename A→B
	 * stores B→A. A further rename B→C removes B, finds A and stores C→A. A rename C→A then
	 * removes C→A and stores nothing, since the UUID is back to its first value. A null map is
	 * ignored.
	 */
	public static void addNew2OldUuidMappingOfFileArtifacts(String newValue, String oldValue,
			Map<String, String> refUuidNew2OldMapping) {

		if (refUuidNew2OldMapping == null) {
			return;
		}

		// Removing the old key first means that at most one entry per chain survives.
		String tempOldValue = refUuidNew2OldMapping.remove(oldValue);
		if (tempOldValue != null) {
			if (tempOldValue.equals(newValue)) {
				return; // this is due to reset of old
			} else {
				refUuidNew2OldMapping.put(newValue, tempOldValue);
			}
		} else {
			refUuidNew2OldMapping.put(newValue, oldValue);
		}
	}

	/**
	 * Registers a visitor under purposeId that feeds UUID changes of MDFFile objects into the
	 * mapping, then runs the callable. The finally block deregisters the visitor even when the
	 * callable throws, so it never outlives this call. Exceptions of type E pass through
	 * unchanged.
	 */
	public static <R, E extends Exception> R runListenOnUUIDChangesOnFileArtifacts(
			MDFOutermostPackage repository, final String purposeId,
			final Map<String, String> refUuidNew2OldMapping, ICallable<R, E> callable) throws E {

		try {
			IModelChangeVisitor<Object> modelChangeVisitor = new ModelChangeVisitor<Object>() {

				@Override
				public void handleAttributeChange(Object triggeringContainer,
						MDFAttributeChange<Object> mdfAttributeChange) {
					// Only the attribute named "UUID" counts, and only on MDFFile containers that
					// are not removed. Both values are cast to String.
					if ("UUID".equals(mdfAttributeChange._attribute.getName()) //$NON-NLS-1$
							&& triggeringContainer instanceof MDFFile && !((MDFObject) triggeringContainer).mdfIsRemoved()) {
						addNew2OldUuidMappingOfFileArtifacts((String) mdfAttributeChange._newValue,
								(String) mdfAttributeChange._oldValue, refUuidNew2OldMapping);
					}
				}

				@Override
				public boolean notifyForIntermediateEvents() {
					// Intermediate events are requested, so each step of a multi-step rename
					// reaches handleAttributeChange and can be collapsed by the mapping helper.
					return true;
				}
			};

			repository.registerDelta(purposeId, modelChangeVisitor, false);

			return callable.call();
		} finally {
			repository.deregisterDelta(purposeId, false);
		}
	}
}
