package vi.mdf.nodsl.modeling.util.filesupport.importexport.richtext;

import aquintos.log.Log;
import aquintos.mdf.filesupport.GetRichTextEnvironment;
import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.mdf.filesupport.richtext.IRichTextResource;
import aquintos.mdf.filesupport.richtext.RestoredRichTextData;
import aquintos.mdf.filesupport.richtext.StorableRichText;
import aquintos.utilities.Pair;
import aquintos.utilities.fileaccess.FileUtil;
import aquintos.utilities.io.IOUtils;
import aquintos.utilities.io.IZipEntryHandler;
import aquintos.utilities.io.ZIPUtil;
import aquintos.utilities.io.Zip64Util;
import aquintos.utilities.status.ResultStatus;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.AttributeKey;
import ru.novosoft.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.internal.richtext.IRichTextLocalDBAccess;
import vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator;
import vi.mdf.nodsl.modeling.richtext.PutRichTextsEnvironment;
import vi.mdf.nodsl.modeling.util.filesupport.FileActionsInfoViewPrinterRegistry;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.LoadableRichTextTransferData;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;
import vi.status.nodsl.base.IResultStatus;

/** 
 * Provides helper methods to manage rich texts. Contains e.g. methods to export, import, collect and load rich texts.
 * 
 */
@Keep
@KeepPublicProtectedClassMembers
public class RichTextExportImportHelper {
	
	/**
	 * Only a hard coded number of ZIP errors is logged while the other erroneous values are skipped.
	 */
	private static final int MAX_LOGGED_ERROR_COUNT = 20;

	private static final float LOCAL_DATABASE_COPY_FACTOR = .75f;
	
	/**
	 * Returns <code>true</code> if the rich text is loadable and not yet loaded from repository. Also, caching of <code>{@link MDFRichText}</code> must be globally enabled 
	 */
	public static final Predicate<MDFRichText> RICH_TEXT_IS_LOADABLE_AND_UNCACHED = richText -> 
		richText.isLoadFromRepositoryEnabled() && !richText.isContentCached() && !richText.isLoadFromRepository();

	/**
	 * Returns <code>true</code> if the rich text has a valid File ID, which has been committed to the repository previously.
	 */
	private final static Predicate<MDFRichText> RICH_TEXT_IS_COMMITED = richText -> richText.getFileId() != null && !richText.getFileId().isEmpty() && 
			!richText.getFileId().startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX) && !richText.getFileId().startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX);
	
	/**
	 * Collects all <code>{@link StorableRichText}</code>s that still need to be committed (have not yet been committed).
	 * 
	 * @param collectionToCommit
	 *            the collection of MDF objects that are to be committed and that shall be scanned for all rich texts they contain
	 */
	public static List<StorableRichText> collectRichTextsToCommit(final Collection<MDFObject> collectionToCommit) {
		return RichTextCollector.collectForCommit(collectionToCommit);
	}

	/**
	 * Exports the local rich text database of the specified rich texts to the {@link ZipOutputStream}.
	 * 
	 * @param zipOutputStream
	 *            the stream to write the archive to.
	 * @param richTexts
	 *            the map that contains all rich texts that are about to be exported. The key is the UUID of the according rich text.
	 * @param richTextNameAndOwners 
	 * 			  a map of rich text UUIDs to a set of a pair of rich text attributes and their object owners.
	 * @param outermostPackage
	 *            the model to be exported from.
	 * @param createtempRichTextDatabase
	 *            indicates whether the database of rich texts of the specified outermost package should be copied to
	 *            another location to mitigate any performance issues due to the database size.
	 * @param isExportForBackup
	 *            indicates whether export acts as backup.
	 * 
	 * @return {@link RichTextExportResult} performed in this method.
	 */
	public static RichTextExportResult exportRichTextFiles(final ZipOutputStream zipOutputStream,
			final Map<String, MDFRichText> richTexts, final Map<String, Set<Pair<AttributeKey, MDFObject>>> richTextNameAndOwners, 
			final MDFOutermostPackage outermostPackage, final boolean createtempRichTextDatabase, final boolean isExportForBackup) {
		// Uses no database cleanup and a NullProgressMonitor.
		return exportRichTextFiles(zipOutputStream, richTexts, richTextNameAndOwners, outermostPackage, createtempRichTextDatabase,
				isExportForBackup, false, new NullProgressMonitor());
	}

	/**
	 * Exports the local rich text database of the specified rich texts to the {@link ZipOutputStream}.
	 * 
	 * @param zipOutputStream
	 *            the stream to write the archive to.
	 * @param richTexts
	 *            the map that contains all rich texts that are about to be exported. The key is the UUID of the according rich text.
	 * @param richTextNameAndOwners 
	 * 			  a map of rich text UUIDs to a set of a pair of rich text attributes and their object owners.
	 * @param outermostPackage
	 *            the model to be exported from.
	 * @param createTempRichTextDatabase
	 *            indicates whether the database of rich texts of the specified outermost package should be copied to
	 *            another location to mitigate any performance issues due to the database size.
	 * @param isExportForBackup
	 *            indicates whether export acts as backup.
	 * @param cleanupRichTextDatabase
	 *            indicates whether the database of rich texts, which corresponds to the model, should be cleaned before
	 *            it is copied to another location.
	 * @param monitor
	 *            the progress monitor of the operation
	 * 
	 * @return {@link RichTextExportResult} performed in this method.
	 */
	public static RichTextExportResult exportRichTextFiles(final ZipOutputStream zipOutputStream,
			final Map<String, MDFRichText> richTexts, final Map<String, Set<Pair<AttributeKey, MDFObject>>> richTextNameAndOwners,
			final MDFOutermostPackage outermostPackage, final boolean createTempRichTextDatabase, final boolean isExportForBackup,
			final boolean cleanupRichTextDatabase, final IProgressMonitor monitor) {
		// An empty map returns null rather than an empty result, so callers must check for null.
		if (richTexts.isEmpty()) {
			return null;
		}
		final RichTextExportResult exportResult = new RichTextExportResult();
		final Map<String, MDFRichText> richTextToDownload = RichTextCollector.collectForDownload(richTexts, outermostPackage, richTextNameAndOwners);
		// Rich texts that are not yet cached are loaded before the local database is cleaned,
		// copied or zipped.
		loadRichTexts(richTextToDownload, outermostPackage, richTextNameAndOwners, exportResult, monitor, isExportForBackup);
		// This returns before the try block, so on a load failure the database is never cleaned or
		// copied. For a backup, the package's workspace directory is also not deleted on this
		// path.
		if (exportResult.getException() != null) {
			return exportResult;
		}
		boolean cleanTempDb = false;
		File theRichTextWorkspaceDirectory = null;
		try {
			// All exported UUIDs are passed, not only the downloaded ones, so cleanup, flag
			// removal and the copy cover every exported rich text.
			final Pair<File, Boolean> result = createTempRichTextRepositoryIfNeeded(richTexts.keySet(), outermostPackage,
					cleanupRichTextDatabase, createTempRichTextDatabase, exportResult, monitor);
			if (exportResult.getException() != null) {
				return exportResult;
			}
			theRichTextWorkspaceDirectory = result.getValue1();
			cleanTempDb = result.getValue2();
			writeRichtextsToZip(zipOutputStream, theRichTextWorkspaceDirectory, monitor);
		} catch (IOException e) {
			Log.logException(vi.mdf.nodsl.modeling.util.filesupport.importexport.file.Messages.EXCEPTION_MSG, e);
			exportResult.setException(e);
		} catch (SQLException e) {
			Log.logException(Messages.getString("RichText.databse.clean.error"), e);
			exportResult.setException(e);
		} finally {
			// cleanTempDb is set only after the repository step returned without an exception, so
			// only a copy handed back as usable is deleted here.
			if (cleanTempDb) {
				// silently delete a temporary created database
				FileUtil.deleteDir(theRichTextWorkspaceDirectory);
			}
			// For a backup, the package's own rich text workspace directory is deleted after every
			// export that reaches the try block, whether or not it succeeded.
			if (isExportForBackup && outermostPackage.getRichTextWorkspaceDirectory() != null) {
				FileUtil.deleteDir(outermostPackage.getRichTextWorkspaceDirectory());
			}
		}
		return exportResult;
	}

	/**
	 * Returns the directory to zip and whether it is a temporary copy that the caller must delete.
	 * If the copy fails, the error is put into exportResult and the temporary path is still
	 * returned flagged true. The caller must check the exception before using the pair.
	 */
	private static Pair<File, Boolean> createTempRichTextRepositoryIfNeeded(final Set<String> richTextUuuids, 
			final MDFOutermostPackage outermostPackage, final boolean cleanupRichTextDatabase, final boolean createTempRichTextDatabase,
			final RichTextExportResult exportResult, final IProgressMonitor monitor) throws SQLException {
		File targetDbPath = null;
		final File richTextWorkspaceDirectory = outermostPackage.getRichTextWorkspaceDirectory();
		try {
			// Exactly one of these runs, and it runs before counting and copying, so the count
			// sees the database state after cleanup.
			if (cleanupRichTextDatabase) {
				MDFRichTextLocalDataBaseManager.cleanupRichTextDatabase(outermostPackage, richTextUuuids, monitor);
			} else {
				// Clear the deletion candidate flag of the exported rich texts.
				MDFRichTextLocalDataBaseManager.removeDeletionCandidateFlag(outermostPackage, richTextUuuids, monitor);
			}
			if (!createTempRichTextDatabase) {
				return new Pair<>(richTextWorkspaceDirectory, false);
			}

			// The temporary copy holds only the exported rich texts and is made only when they are
			// fewer than LOCAL_DATABASE_COPY_FACTOR of all stored rich texts. For example, 300 of
			// 1000 gives 0.3, so a copy is made; 800 of 1000 gives 0.8, so the workspace directory
			// is zipped as it is. A count of zero never gets a copy and also avoids dividing by
			// zero.
			final long countOfRichTexts = MDFRichTextLocalDataBaseManager.countRichTexts(outermostPackage);
			// If count of rich texts to export is below LOCAL_DATABASE_COPY_FACTOR of total rich texts, new database
			// with only referenced rich texts is created to avoid possible performance issues.
			if (countOfRichTexts > 0 && (double) richTextUuuids.size() / countOfRichTexts < LOCAL_DATABASE_COPY_FACTOR) {
				Log.trace("Creating temporary HSQL DB for richtext export");
				targetDbPath = new Path(richTextWorkspaceDirectory.getParent()).append("tempExportDatabase").toFile();
				try {
					MDFRichTextLocalDataBaseManager.copyRichTexts(richTextWorkspaceDirectory, targetDbPath, richTextUuuids);
				} catch (final Exception e) {
					Log.logException(vi.mdf.nodsl.modeling.util.filesupport.importexport.file.Messages.EXCEPTION_MSG, e);
					exportResult.setException(e);
				} finally {
					// The connection to the copy is closed even when copying failed, before its
					// files are zipped or deleted.
					MDFRichTextLocalDataBaseManager.closeConnection(targetDbPath);
				}
			}
		} finally {
			// The package database connection is closed on every path, including the early return
			// when no copy is wanted. This happens before the caller zips the directory.
			MDFRichTextLocalDataBaseManager.closeConnection(outermostPackage);
		}
		return targetDbPath != null ? new Pair<>(targetDbPath, true) : new Pair<>(richTextWorkspaceDirectory, false);
	}

	private static void loadRichTexts(
			final Map<String, MDFRichText> toDownload,
			final MDFOutermostPackage outermostPackage, final Map<String, Set<Pair<AttributeKey, MDFObject>>> richTextNameAndOwners,
			final RichTextExportResult exportResult, final IProgressMonitor monitor,
			final boolean isExportForBackup) {
		if (toDownload.isEmpty()) {
			return;
		}
		// In offline mode nothing is downloaded. Every attribute and owner pair of the rich texts
		// to download is reported as an invalid element instead.
		if (outermostPackage.getDB().isInOfflineMode()) {
			for (final Map.Entry<String, MDFRichText> richText : toDownload.entrySet()) {
				final Set<Pair<AttributeKey, MDFObject>> attrNameAndOwners = richTextNameAndOwners.get(richText.getKey());
				if (!attrNameAndOwners.isEmpty()) {
					exportResult.getInvalidElements().addAll(attrNameAndOwners);
				}
			}
			return;
		}
		final LoadableRichTextTransferData data = new LoadableRichTextTransferData(toDownload.values());
		final Set<IRichTextResource> resources = prepareRichTextsForLoading(data);
		final IStatus loadRichTextsResult = loadRichTexts(resources, monitor);
		// For a backup, a failed load without an exception is ignored so that the backup continues
		if (!loadRichTextsResult.isOK()) {
			final Throwable ex = loadRichTextsResult.getException();
			// A Throwable that is not an Exception, such as an Error, is handled like a failure
			// without an exception. For a backup it is then ignored.
			if (ex instanceof Exception) {
				exportResult.setException((Exception) ex);
			} else if (!isExportForBackup)
				exportResult.setException(new IOException(loadRichTextsResult.getMessage()));
		}
	}

	/**
	 * Collects all <code>{@link StorableRichText}</code>s of a model that need to be committed during model initialization.
	 * 
	 * @param iOutermostPackage
	 *            the outermost package of the mdf model
	 */
	public static List<StorableRichText> collectRichTextsToCommitOnModelInitialization(final MDFOutermostPackage iOutermostPackage) {
		return RichTextCollector.collectForInitialization(iOutermostPackage);
	}

	/**
	 * Collects all <code>{@link StorableRichText}</code>s from attributes (that represent rich text) during migration.
	 * 
	 * @param attributeStringValuesMap
	 *            a map of storable rich text names to their location within the model
	 */
	public static List<StorableRichText> collectRichTextsToCommitOnMigration(
			final Map<String, Set<Pair<AttributeKey, MDFObject>>> attributeStringValuesMap) {
		return RichTextCollector.collectForMigration(attributeStringValuesMap);
	}
	
	/**
	 * Returns all rich texts of the specified <code>{@link MDFObject}</code> including the rich texts of its sub-elements.
	 * 
	 * @param object
	 *            the rich texts of this object are searched
	 * @return Returns an empty collection if no rich texts exist.
	 */
	public static Collection<StorableRichText> getStorableRichTextsOfArtifact(final MDFObject object) {
		return RichTextCollector.collect(object);
	}

	/**
	 * Loads all the given objects from the remote server and thus makes them available to the users.
	 * 
	 * @param resources
	 *            a set of references to rich texts to be loaded from the repository.
	 * @param monitor
	 *            the IProgressMonitor for this operation
	 * @return the status of the operation
	 */
	public static synchronized IStatus loadRichTexts(final Set<IRichTextResource> resources, final IProgressMonitor monitor) {
		// The file manager is taken from the first resource only, so all resources are expected to
		// share one outermost package.
		if (resources.isEmpty()) {
			return Status.OK_STATUS;
		}

		final IMDFFileManager fileManager = resources.iterator().next().getRichText().getOutermostPackage().getFileManager();
		if (fileManager == null) {
			return new Status(IStatus.ERROR, "vi.mdf.nodsl.modeling.legacy.util",
					Messages.getString("RichTextTransfer.no.file.manager")); //$NON-NLS-1$
		}

		final GetRichTextEnvironment getFilesAndRichTextsEnvironment = new GetRichTextEnvironment(resources);
		getFilesAndRichTextsEnvironment.setCheckNumberOfFiles(false);

		return fileManager.getRichTexts(getFilesAndRichTextsEnvironment, monitor);
	}
	
	/**
	 * Loads the content of <code>{@link MDFRichText}</code>
	 */
	public static synchronized IResultStatus<String> loadRichTextContent(final IRichTextResource resource) {
		// A null resource gives an error status instead of an exception.
		if (resource == null) {
			return new ResultStatus<>(new Status(IStatus.ERROR, "vi.mdf.nodsl.modeling.legacy.util",
					Messages.getString("RichTextTransfer.error.loading.from.repository")));
		}

		final IMDFFileManager fileManager = resource.getRichText().getOutermostPackage().getFileManager();
		if (fileManager == null) {
			return new ResultStatus<>(new Status(IStatus.ERROR, "vi.mdf.nodsl.modeling.legacy.util",
					Messages.getString("RichTextTransfer.no.file.manager")));
		}
		return fileManager.loadRichTextContent(resource);
	}
	
	/**
	 * Stores all rich texts of a model during model initialization.
	 * 
	 * @param iOutermostPackage
	 *            the outermost package of the model
	 * @param importedRichTexts
	 *            a list of rich texts to be stored in repository.
	 * @return the status of the operation
	 */
	public static IStatus storeImportedRichTextsInRepositoryOnModelInitialization(final MDFOutermostPackage iOutermostPackage,
			final List<StorableRichText> importedRichTexts) {
		final Map<String, Map<String, RestoredRichTextData>> resultMap = new HashMap<>();
		// Initialization assigns new file IDs (keepFileId false), passes the package as the model
		// being initialized, and restores rich text from plain text and updates owners.
		return storeImportedRichTextsInRepository(iOutermostPackage, null, importedRichTexts, false, true, true, true, resultMap);
	}

	/**
	 * Stores the given rich texts of a model in the repository and keeps their file IDs.
	 * 
	 * @param iOutermostPackage
	 *            the outermost package of the model
	 * @param importedRichTexts
	 *            a list of rich texts to be stored in repository.
	 * @param initializeDBOperation
	 *            indicates whether the operation initializes the model.
	 * @param resultMap
	 *            result of 'create rich text from plain text' operation.
	 * @return the status of the operation
	 */
	public static IStatus storeImportedRichTextsInRepositoryKeepFileId(final MDFOutermostPackage iOutermostPackage, final Collection<StorableRichText> importedRichTexts,
			 final boolean initializeDBOperation, final Map<String, Map<String, RestoredRichTextData>> resultMap) {
		return storeImportedRichTextsInRepository(iOutermostPackage, null, importedRichTexts, true, initializeDBOperation, true, true, resultMap);
	}

	/**
	 * Stores the given rich texts of a model in the repository and keeps their file IDs.
	 * 
	 * @param iOutermostPackage
	 *            the outermost package of the model
	 * @param modelName
	 *            name of the model
	 * @param importedRichTexts
	 *            a list of rich texts to be stored in repository.
	 * @param initializeDBOperation
	 *            indicates whether the operation initializes the model.
	 * @param resultMap
	 *            result of 'create rich text from plain text' operation.
	 * @return the status of the operation
	 */
	public static IStatus storeImportedRichTextsInRepositoryKeepFileId(final MDFOutermostPackage iOutermostPackage, final String modelName,
			final Collection<StorableRichText> importedRichTexts, final boolean initializeDBOperation,
			final Map<String, Map<String, RestoredRichTextData>> resultMap) {
		return storeImportedRichTextsInRepository(iOutermostPackage, modelName, importedRichTexts, true, initializeDBOperation, true, true, resultMap);
	}
	
 	/**
 	 * Stores the given rich texts of a model in the repository and keeps their file IDs.
 	 * 
 	 * @param iOutermostPackage
 	 *            the outermost package of the model
 	 * @param modelName
 	 *            name of the model 
 	 * @param importedRichTexts
 	 *            a list of rich texts to be stored in repository.
 	 * @param initializeDBOperation
 	 *            indicates whether the operation initializes the model.
 	 * @param restoreRichTextFromPlainText
 	 *            true, if we want to restore rich text from plain text
 	 * @param updateRestoredRichtextOwner 
 	 * 			  true, if we want to update the owner of restored rich text
 	 * @param resultMap
 	 *            result of 'create rich text from plain text' operation.
 	 * @return the status of the operation 
 	 */
	public static IStatus storeImportedRichTextsInRepositoryKeepFileId(final MDFOutermostPackage iOutermostPackage, final String modelName,
			final Collection<StorableRichText> importedRichTexts, final boolean initializeDBOperation,
			final boolean restoreRichTextFromPlainText, final boolean updateRestoredRichtextOwner, final Map<String, Map<String, RestoredRichTextData>> resultMap) {
		return storeImportedRichTextsInRepository(iOutermostPackage, modelName, importedRichTexts, true, initializeDBOperation,
				restoreRichTextFromPlainText, updateRestoredRichtextOwner, resultMap);
	}
	
	
	/**
	 * keepFileId is true for every public caller except model initialization. When isClearModel is
	 * true, the package is passed as the model being initialized; otherwise null is passed.
	 */
	private static IStatus storeImportedRichTextsInRepository(final MDFOutermostPackage iOutermostPackage, final String modelName,
			final Collection<StorableRichText> importedRichTexts, final boolean keepFileId, final boolean isClearModel,
			final boolean restoreRichTextFromPlainText, final boolean updateRestoredRichtextOwner,
			final Map<String, Map<String, RestoredRichTextData>> resultMap) {
		IStatus iStatus = Status.OK_STATUS;
		final PutRichTextsEnvironment putRichTextsEnvironment = new PutRichTextsEnvironment(importedRichTexts).setModelName(modelName)
				.setKeepFileId(keepFileId).setOutermostOfInitModel(isClearModel ? iOutermostPackage : null)
				.setRestoreRichTextFromPlainText(restoreRichTextFromPlainText)
				.setUpdateRestoredRichtextOwner(updateRestoredRichtextOwner);

		// An empty collection returns OK before any file manager is looked up.
		if (importedRichTexts.isEmpty()) {
			// We do not need to save anything so we do not need this check
			return iStatus;
		}

		// The file manager comes from the first rich text only, so all rich texts are expected to
		// share one outermost package.
		final IMDFFileManager fileManager = importedRichTexts.iterator().next().getRichText().getOutermostPackage().getFileManager();
		if (fileManager == null) {
			return new Status(IStatus.ERROR, "vi.mdf.nodsl.modeling.legacy.util", "No file manager found!");
		}
		iStatus = fileManager.putRichTexts(putRichTextsEnvironment, new NullProgressMonitor());
		if (!iStatus.isOK()) {
			Log.log(iStatus);
		} else if (resultMap != null) {
			// resultMap is replaced only on success. On failure it keeps its previous content.
			resultMap.clear();
			resultMap.putAll(putRichTextsEnvironment.getFromPlainTextRestoredRichTexts());
		}
		
		return iStatus;
	}

	/*
	 * Import a single rich text if it is a valid entry 
	 */
	private static boolean importRichText(final File richtTextRootFolder,
			final IProgressMonitor monitor, final InputStream inputStream,
			final ZipEntry zipEntry) throws IOException {
		// Only entries named in RICHTEXT_DB_FILE_NAMES are written, and every other entry returns
		// false. The entry name is used as the file name directly under the root folder, so an
		// existing file of that name is overwritten.
		if (IRichTextLocalDBAccess.RICHTEXT_DB_FILE_NAMES.contains(zipEntry.getName())) {
			final java.nio.file.Path dir = Files.createDirectories(richtTextRootFolder.toPath());
			File file = new File(dir.toFile(), zipEntry.getName());
			if (!file.isFile() && !file.isDirectory()) {
				/*
				 * Create the database file of the entry
				 */
				final java.nio.file.Path filePath = Files.createFile(file.toPath());
				file = filePath.toFile();
			}
			IOUtils.copy(inputStream, new BufferedOutputStream(new FileOutputStream(file)), false, true, monitor);
			return true;
		}
		return false;
	}

	/**
	 * Extracts the exported rich texts from the specified ZIP file to the given target folder.
	 * 
	 * @param zipFile
	 *            to be extracted
	 * @param richtTextRootFolder
	 *            to hold the extracted rich texts
	 * @param monitor
	 *            progress monitor
	 */
	public static void importAllRichTexts(final File zipFile, final String richtTextRootFolder, final IProgressMonitor monitor) {
		importRichTexts(zipFile, richtTextRootFolder, monitor);
	}

	private static void importRichTexts(final File zipFile, final String richtTextRootFolder, final IProgressMonitor monitor) {
		try {
			// If this check throws, the exception is only logged and extraction is still
			// attempted.
			if (!zipFile.exists() || !ZIPUtil.isZipArchive(zipFile)) {
				return;
			}
		} catch (final IOException e) {
			Log.logException(vi.mdf.nodsl.modeling.util.filesupport.importexport.file.Messages.EXCEPTION_MSG, e);
		}
		final File richTextDirectory = new File(richtTextRootFolder);
		boolean readFromNonZip64File = false;
		// Only these four fixed entry names are extracted, and any of them that is absent is
		// skipped. A ZipException switches to reading the file as a stream, even if some entries
		// were already written. Any other exception is only logged, with no fallback.
		try (final ZipFile zipInputArchive = new ZipFile(zipFile)) {
			unzipEntry(zipInputArchive, "richtextDB.lobs", richTextDirectory, monitor);
			unzipEntry(zipInputArchive, "richtextDB.data", richTextDirectory, monitor);
			unzipEntry(zipInputArchive, "richtextDB.script", richTextDirectory, monitor);
			unzipEntry(zipInputArchive, "richtextDB.properties", richTextDirectory, monitor);
		} catch (final ZipException e) {
			// If ZIP file has been generated using traditional ZIP algorithm then ZipException will be thrown!
			readFromNonZip64File = true;
		} catch (final Exception e) {
			Log.logException(vi.mdf.nodsl.modeling.util.filesupport.importexport.file.Messages.EXCEPTION_MSG, e);
		}
		// zipFile was found to be a traditional ZIP so we have to read File based rich texts.
		if (readFromNonZip64File) {
			readFromNonZip64File(zipFile, richTextDirectory, monitor);
		}
	}

	/*
	 * Non Zip64 format file is read entry by entry as a stream
	 */
	private static void readFromNonZip64File(final File zipFile, final File richTextDirectory, final IProgressMonitor monitor) {
		// Entries matching these identifiers are handed to ZIPUtil.unzipEntries as ignored. Old
		// rich text entries are processed by the handler into richTextDirectory.
		final Set<String> ignoredEntryIdentifier = new HashSet<>();
		ignoredEntryIdentifier.add("modelfile_V2");
		ignoredEntryIdentifier.add("modelfile");
		ignoredEntryIdentifier.add("managedfile");
		ignoredEntryIdentifier.add("unmanagedfile");
		final IZipEntryHandler oldRichTextMigrationHandler = new OldFileBasedRichTextEntryHandler(richTextDirectory);
		try (final ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
			final IResultStatus<List<Pair<File, Throwable>>> result = ZIPUtil.unzipEntries(zis, Collections.emptySet(),
					ignoredEntryIdentifier, richTextDirectory, true, false, oldRichTextMigrationHandler, monitor);
			// A null result prints no import summary.
			if (result != null) {
				final RichTextImportResult importResult = new RichTextImportResult();
				importResult.setZipErrors(result.getResult());
				FileActionsInfoViewPrinterRegistry.getResultPrinter().printRichTextImportResult(importResult);
			}
		} catch (final RuntimeException | IOException e) {
			Log.logException(vi.mdf.nodsl.modeling.util.filesupport.importexport.file.Messages.EXCEPTION_MSG, e);
		}
	}

	/**
	 * Extracts the exported rich texts from the specified ZIP file to the given target folder.
	 * 
	 * @param file
	 *            the ZIP file to be extracted
	 * @param richtTextRootFolder
	 *            to hold the extracted rich texts
	 * @param monitor
	 *            progress monitor
	 * @return {@link IStatus}
	 * @throws IOException
	 */
	public static IStatus importRichTexts(final File file, final File richtTextRootFolder, final IProgressMonitor monitor)
			throws IOException {
		// An unreadable archive propagates as IOException. An archive with no rich text database
		// entry yields an error status instead.
		try (ZipFile zipArchive = new ZipFile(file)) {
			ZipEntry zipEntry = null;
			boolean copied = false;
			final Enumeration<? extends ZipEntry> entries = zipArchive.entries();
			while (entries.hasMoreElements()) {
				zipEntry = entries.nextElement();
				// The non-short-circuit |= always evaluates importRichText, so every entry is
				// still processed after the first match.
				copied |= importRichText(richtTextRootFolder, monitor, zipArchive.getInputStream(zipEntry), zipEntry);
			}
			if (!copied)
				return new Status(IStatus.ERROR, "vi.mdf.nodsl.modeling.legacy.util", "Could not find RichTextDB entries.");
		}
		return Status.OK_STATUS;
	}

	/**
	 * Extracts the exported rich texts from the specified ZIP input stream to the given target folder.
	 * 
	 * @param stream
	 *            the ZIP content to be extracted
	 * @param richtTextRootFolder
	 *            to hold the extracted rich texts
	 * @param monitor
	 *            progress monitor
	 * @return IStatus {@link IStatus}
	 * @throws IOException
	 */
	public static IStatus importRichTexts(final InputStream stream, final File richtTextRootFolder, final IProgressMonitor monitor)
			throws IOException {
		// Closing the ZipInputStream also closes the caller's stream.
		try (ZipInputStream zipInputStream = new ZipInputStream(stream)) {
			ZipEntry zipEntry = null;
			boolean copied = false;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				copied |= importRichText(richtTextRootFolder, monitor, zipInputStream, zipEntry);
			}
			if (!copied)
				return new Status(IStatus.ERROR, "vi.mdf.nodsl.modeling.legacy.util", "Could not find RichTextDB entries.");
		}
		return Status.OK_STATUS;
	}

	/**
	 * Write local database data to ZIP file.
	 * @param zipOutputStream
	 * 		target OutputStream.
	 * @param richTextWorkspaceDirectory
	 * 		local database directory.
	 * @param monitor
	 * 		progress monitor.
	 * @throws IOException
	 * 		exception.
	 */
	public static void writeRichtextsToZip(final ZipOutputStream zipOutputStream, final File richTextWorkspaceDirectory, final IProgressMonitor monitor) throws IOException {
		// A missing directory is only logged. Nothing is written to the stream and no exception is
		// raised.
		if (richTextWorkspaceDirectory.exists()) {
			final List<Pair<File, Throwable>> errorFiles = new ArrayList<>();
			try (final DirectoryStream<java.nio.file.Path> dirContent = Files.newDirectoryStream(richTextWorkspaceDirectory.toPath(), new DirectoryStream.Filter<java.nio.file.Path>() {
				@Override
				public boolean accept(java.nio.file.Path entry) throws IOException {
					final File file = entry.toFile();
					// Only regular files whose names start with "richtextDB" are added.
					// Subdirectories are never included.
					if (file.isFile() && file.getName().startsWith("richtextDB")) {
						return true;
					}
					return false;
				}
			})) {
				for (java.nio.file.Path path : dirContent) {
					// Progress advances by 10 for each database file added.
					monitor.worked(10);
					// The offset strips the workspace path and its separator, so entries are named
					// by file name alone. For example, "/ws/rt" has length 6, so with offset 7 the
					// file "/ws/rt/richtextDB.data" becomes the entry "richtextDB.data".
					Zip64Util.addFileRecursively(zipOutputStream, null, path.toFile(), richTextWorkspaceDirectory.getAbsolutePath().length() + 1, null, null, errorFiles, null);
				}
			}
			// At most MAX_LOGGED_ERROR_COUNT exceptions are logged, followed by one summary of the
			// rest. With 25 errors, 20 are logged and the summary counts 5. With exactly 20
			// errors, all are logged and no summary follows.
			int count = 1;
			for (Pair<File, Throwable> pair : errorFiles) {
				Log.logException(Messages.getString("FileExportImport.zip.error"), pair.getValue2());
				if (count == MAX_LOGGED_ERROR_COUNT && errorFiles.size() != MAX_LOGGED_ERROR_COUNT) {
					Log.errorMessage(Messages.getString("FileExportImport.repeat.error.message", errorFiles.size() - MAX_LOGGED_ERROR_COUNT), new Object[0]);
					return;
				}
				count++;
			}
		} else {
			Log.errorMessage("Could not find local database with rich text information: {0}", richTextWorkspaceDirectory);
		}
	}
	
	/**
	 * A missing entry is skipped silently. Directory entries only create directories, and file
	 * entries overwrite any existing file after their parent directories are created.
	 */
	private static void unzipEntry(final ZipFile zipInputArchive, final String entryName, final File destinationDirectory,
			final IProgressMonitor monitor) throws IOException {
		final ZipEntry zipEntry = zipInputArchive.getEntry(entryName);
		if (zipEntry != null) {
			if (zipEntry.isDirectory()) {
				final java.nio.file.Path path = new File(destinationDirectory, zipEntry.getName()).toPath();
				Files.createDirectories(path);
			} else {
				final File file = new File(destinationDirectory, zipEntry.getName());
				Files.createDirectories(file.getParentFile().toPath());
				IOUtils.copy(zipInputArchive.getInputStream(zipEntry), new BufferedOutputStream(new FileOutputStream(file)), false, true, monitor);
			}
		}
	}
	
	/**
	 * Prepares the given loadable rich texts for loading. It would check which rich texts need to be loaded and returns the
	 * corresponding rich texts, which could be loaded. Rich texts, which are already loaded or which do not need to be loaded,
	 * are not part of the returned collection.
	 * 
	 * @param data
	 *            which contains rich texts, which shall be loaded.
	 * @return the rich texts, which could and need to be loaded. These can be provided to the file manager.
	 */
	public static Set<IRichTextResource> prepareRichTextsForLoading(final LoadableRichTextTransferData data) {
		// Without a context ID nothing is loaded at all.
		if (data.getContextId() == null) {
			// No rich texts has to be load.
			return Collections.emptySet();
		}

		// Uncommitted rich texts are filtered out first. Then those that are not loadable or
		// already cached are removed, and finally those without a package or file manager or with
		// an offline database. The set removes duplicate resources.
		return data.getLoadableRichTexts().stream()
				   .filter(RICH_TEXT_IS_COMMITED)
				   .filter(RICH_TEXT_IS_LOADABLE_AND_UNCACHED)
				   .filter(richText -> {
						final MDFOutermostPackage outermostPackage = richText.getOutermostPackage();
						if (outermostPackage == null || outermostPackage.getFileManager() == null
								|| outermostPackage.getDB().isInOfflineMode()) {
							// Skipped if there is no outermost package or file manager, or the database is offline.
							return false;
						}
						return true;
					})
					.map(richText -> richText.getOutermostPackage().getFileManager().getResource(richText))
					.collect(Collectors.toSet());
	}
	
	/**
	 * Determines which rich text attributes of the given element still have to be loaded from the remote server.
	 * 
	 * @param mdfObject
	 *            the artifact containing rich texts attributes that shall be loaded.
	 * @return the rich texts, which could and need to be loaded. These can be provided to the file manager.
	 */
	public static Set<IRichTextResource> readAllRichTextsAttributesMustBeLoaded(final MDFObject mdfObject) {
		return prepareRichTextsForLoading(new LoadableRichTextTransferData(MDFObjectUtil.getMDFRichTextsFromArtifact(mdfObject).values()));
	}
	
		/**
	 * Exports the local rich text database of the specified rich texts to the {@link ZipOutputStream}.
	 * 
	 * @param zipOutputStream
	 *            the stream to write the archive to.
	 * @param richTextExpressionsAndOwners
	 *            a map of rich text expressions and its owning objects in model.
	 * @param outermost
	 *            the package which contains the database with the rich text files
	 * @param createTempRichTextDB
	 *            indicates whether the database of rich texts of the specified outermost package should be copied to
	 *            another location to mitigate any performance issues due to the database size.
	 * @param isExportForBackup
	 *            indicates whether export acts as backup.
	 * @return {@link RichTextExportResult} performed in this method.
	 */
	public static RichTextExportResult exportRichTextFiles(final ZipOutputStream zipOutputStream,
			final Map<String, Set<Pair<AttributeKey, String>>> richTextExpressionsAndOwners, final MDFOutermostPackage outermost,
			final boolean createTempRichTextDB, final boolean isExportForBackup) {
		// Rich texts are keyed by UUID, so expressions that convert to the same UUID are merged,
		// and their owners are collected under one key.
		final Map<String, MDFRichText> richTextToExport = new HashMap<>();
		final Map<String, Set<Pair<AttributeKey, MDFObject>>> richTextOwners = new HashMap<>();
		final IMDFRichTextCreator richTextCreator = outermost.getMDFRichTextCreator();
		for (final Map.Entry<String, Set<Pair<AttributeKey, String>>> expressionAndOwners : richTextExpressionsAndOwners.entrySet()) {
			final MDFRichText richText = richTextCreator.convertExpressionToRichText(expressionAndOwners.getKey(), true);
			richText.setOutermostPackage(outermost);
			richTextToExport.put(richText.getUUID(), richText);
			final Set<Pair<AttributeKey, String>> attrNameAndOwners = expressionAndOwners.getValue();
			for (final Pair<AttributeKey, String> attrNameAndOwner : attrNameAndOwners) {
				final MDFObject owner = outermost.getElementByUUID(attrNameAndOwner.getValue2());
				richTextOwners.computeIfAbsent(richText.getUUID(), k -> new HashSet<>()).add(new Pair<>(attrNameAndOwner.getValue1(), owner));
			}
		}
		
		// Delegates without database cleanup and with a NullProgressMonitor.
		return exportRichTextFiles(zipOutputStream, richTextToExport, richTextOwners, outermost, createTempRichTextDB, isExportForBackup);
	}
}
