/*
 * Repairs the file metadata held on MDFFile model objects after an import by checking it against
 * the files extracted to disk, and also writes stored modification times back onto local files.
 * Import data arrives as a map from each extracted File to its MDFFile. Entries with a local copy
 * get their checksum, size, ID and timestamps corrected from the disk file. Entries without one
 * have their attributes cleared and are moved out of the changed list into the not-in-zip map.
 * Model writes run inside try-with-resources scopes obtained from the internal package view, and
 * runtime failures are logged and swallowed.
 */
package vi.mdf.nodsl.modeling.util.filesupport.importexport.file;

import aquintos.log.Log;
import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

final class FileAttributeAdaptor {

	/*
	 * In case of problems with checksum and file size
	 */
	static void adaptCheckSumAndFileSize(FileImportResult importResult, MDFOutermostPackage outmostPackage) {
		// Returning here avoids opening the three suppression scopes when the import brought no
		// files.
		if (importResult.getFiles().isEmpty()) {
			return;
		}
		// The cast gives access to the scope methods that suspend container syncing,
		// feature-change callbacks and check-in/lock checks until the resources close.
		IInternalMDFOutermostPackage opAcc = (IInternalMDFOutermostPackage) outmostPackage;
		try (MDFAutoCloseable sync = opAcc.execWithDisabledSyncContainers();
				MDFAutoCloseable featureCallbacks = opAcc.execWithDisabledFeatureChangeCallbacks();
				MDFAutoCloseable checkStates = opAcc.execWithIgnoreCheckInStatesAndLocks();) {

			IMDFFileManager fileManager = outmostPackage.getFileManager();
			// Entries whose model object has no local copy are skipped entirely.
			importResult.getFiles().entrySet().stream().filter(e -> e.getValue().getFile().hasLocalCopy()).forEach(e -> {
				File importedFile = e.getKey();
				MDFFile mdfFile = e.getValue();
				
				// The correction is applied to every object returned as a reuse of the imported
				// one, not only to the mapped object.
				Set<MDFFile> reUseFiles = MDFObjectUtil.getReUsesOfObject(mdfFile, true);
				// The checksum is calculated once per imported file and then compared against each
				// reuse.
				String checkSum = fileManager.calculateChecksum(importedFile);
				for(MDFFile file : reUseFiles) {
					if (!fileManager.compareChecksum(file.mdfGetCheckSum(), checkSum)) {
						// note should adapat checksum of current file if it doesnt match -> fix invalid data
						Log.errorMessage("Resetting checkSum of file object: {0} uuid: {1} | old: {2} new: {3}", file,
								file.getUUID(), file.mdfGetCheckSum(), checkSum);
						file.mdfSetCheckSum(checkSum, fileManager);
					}
	
					// For example, a stored size of 0 against a 2048-byte file sets the size to
					// 2048.
					if (importedFile.length() != file.mdfGetFileSize()) {
						// note should adapat fileSize of current file if it doesnt match -> fix invalid data
						Log.errorMessage("Resetting file size of file object: {0} uuid: {1} | old: {2} new: {3}", file,
								file.getUUID(), file.mdfGetFileSize(), importedFile.length());
						file.mdfSetFileSize(importedFile.length(), fileManager);
					}
				}
			});
			
		} catch (RuntimeException e) {
			// The scopes are closed before this handler runs, so the suppressions never outlive a
			// failure.
			Log.logException("", e);
		}
	}

	static void adaptInvalidAttributes(Map<File, MDFFile> file2MDFFile, MDFOutermostPackage outmostPackage, List<MDFFile> changedFiles, Map<MDFFile, String> filesNotInZip) {
		try {
			IMDFFileManager fileManager = outmostPackage.getFileManager();
			try(MDFAutoCloseable checkStates = ((IInternalMDFOutermostPackage) outmostPackage).execWithIgnoreCheckInStatesAndLocks();) {
				for(Map.Entry<File, MDFFile> entry : file2MDFFile.entrySet()) {
					File file = entry.getKey();
					MDFFile mdfFile = entry.getValue();
					if (mdfFile.getFile().hasLocalCopy()) {
						adapatInvalidFileAttributes(mdfFile, file, fileManager);
					} else {
						// files which were not in zip
						resetFileAttributes(mdfFile, fileManager);
						// Dropping the object from changedFiles keeps cleared entries from also
						// being treated as changed.
						changedFiles.remove(mdfFile);
						filesNotInZip.put(mdfFile, file.getName());
					}
				}
			}
		} catch (RuntimeException e) {
			Log.logException("", e);
		}
	}

	private static void adapatInvalidFileAttributes(MDFFile mdfFile, File file, IMDFFileManager fileManager) {
		if (mdfFile.mdfGetFileID() == null) {
			Log.errorMessage("Resetting fileId of file object: {0}", mdfFile);
			// A missing ID is replaced with a fresh GUID carrying the non-committed prefix.
			mdfFile.mdfSetFileID(IMDFFileManager.NON_COMMITED_FILEID_PREFIX + UUIDFactory.generateGUID(), fileManager);
		}

		String checkSum = fileManager.calculateChecksum(file);
		if (!fileManager.compareChecksum(mdfFile.mdfGetCheckSum(), checkSum)) {
			Log.errorMessage("Resetting checkSum of file object: {0}", mdfFile);
			mdfFile.mdfSetCheckSum(checkSum, fileManager);
		}

		if (file.length() != mdfFile.mdfGetFileSize()) {
			Log.errorMessage("Resetting fileSize of file object: {0}", mdfFile);
			mdfFile.mdfSetFileSize(file.length(), fileManager);
		}

		if (mdfFile.mdfGetFileLastModificationTime() == null) {
			Log.errorMessage("Resetting fileLastModificationTime of file object: {0}", mdfFile);
			mdfFile.mdfSetFileLastModificationTime(new Date(file.lastModified()), fileManager);
		}

		if (mdfFile.mdfGetFileCreationTime() == null) {
			Log.errorMessage("Resetting fileCreationTime of file object: {0}", mdfFile);
			// The creation time is taken from the disk file's last-modified time, because that is
			// the only timestamp read here.
			mdfFile.mdfSetFileCreationTime(new Date(file.lastModified()), fileManager);
		}
	}

	/*
	 * invalid file data is reset back to null
	 */
	private static void resetFileAttributes(MDFFile mdfFile, IMDFFileManager fileManager) {
		Log.errorMessage("Resetting all file attributes of file object: {0}", mdfFile);
		mdfFile.mdfSetFileID(null, fileManager);
		mdfFile.mdfSetCheckSum(null, fileManager);
		// File size is reset to 0 rather than null, and creation time is left as it was.
		mdfFile.mdfSetFileSize(0L, fileManager);
		mdfFile.mdfSetFileLastModificationTime(null, fileManager);
	}

	static void adaptLastModificationDate(Collection<MDFFile> mdfFiles, IProgressMonitor monitor) throws IOException {
		// Allocates one unit of work per file, and each iteration reports one unit before checking
		// for cancellation.
		SubMonitor subMonitor = SubMonitor.convert(monitor, mdfFiles.size());
		for(MDFFile file : mdfFiles) {
			subMonitor.worked(1);
			subMonitor.checkCanceled();
			// Removed objects, objects with no file, and objects whose local file is missing on
			// disk are skipped.
			if (!file.refIsRemoved() && file.getFile() != null && file.getFile().getFile().exists()) {
				File localFile = file.getFile().getFile();
	
				Date plmLastChange = file.mdfGetFileLastModificationTime();
				if(plmLastChange != null) {
					// Copies the stored model time onto the disk file; an IOException here ends
					// the loop and propagates to the caller.
					Files.setLastModifiedTime(localFile.toPath(), FileTime.fromMillis(plmLastChange.getTime()));
				}
			}
		}
		subMonitor.done();
	}

}
