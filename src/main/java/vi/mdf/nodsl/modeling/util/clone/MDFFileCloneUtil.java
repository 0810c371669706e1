package vi.mdf.nodsl.modeling.util.clone;

import aquintos.log.Log;
import aquintos.mdf.ICloneEnvironment;
import aquintos.mdf.filesupport.IFileResource;
import aquintos.mdf.filesupport.IMDFFileManager;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.CloneEnvironment;

/**
 * Post-processing of files after a clone: reattaches each cloned file to the original's file on
 * disk, renames clones and prunes the original-to-clone map.
 */
public class MDFFileCloneUtil {

	/**
	 * Reattaches the cloned files, deleting files with the same name.
	 *
	 * @param cloneEnvironment the environment of the clone operation
	 */
	public static void postProcessFilesAfterClone(CloneEnvironment cloneEnvironment) {
		postProcessFilesAfterClone(cloneEnvironment, true);
	}

	/**
	 * Mutates the environment's original-to-clone map, so call
	 * postProcessFilesAfterCloneCollectUuidChanges first if its pairs are needed.
	 */
	public static void postProcessFilesAfterClone(CloneEnvironment cloneEnvironment, boolean deleteFileWithSameName) {

		// Only skipped when all three hold: no reattach requested, foreign destination, and no
		// file cloning strategy.
		if (!cloneEnvironment.isReattachFiles() && cloneEnvironment.isForeignDestinationOutermostPackage()
				&& cloneEnvironment._fileCloningStrategy == CloneEnvironment.FileCloningStrategy.none) {
			return;
		}

		// Taken from the first live clone and reused for every later entry.
		IMDFFileManager fileManager = null;

		Iterator<Map.Entry<MDFFile, MDFFile>> original2CloneIterator = cloneEnvironment.getOriginalFileToClone()
				.entrySet().iterator();

		while (original2CloneIterator.hasNext()) {

			Map.Entry<MDFFile, MDFFile> original2Clone = original2CloneIterator.next();

			MDFFile original = original2Clone.getKey();
			MDFFile theClone = original2Clone.getValue();

			// Null pairs and removed clones are not processed, but still go through the pruning
			// below.
			if (original != null && theClone != null && !theClone.mdfIsRemoved()) {

				if (fileManager == null) {
					fileManager = theClone.mdfGetOutermostPackage().getFileManager();
				}

				// Only a top-level configuration file is skipped; its entry still reaches the
				// pruning below.
				if (theClone.refImmediateComposite() == null && (fileManager != null && fileManager
						.isModelImExportConfigurationFile(theClone))) {
					// The model I/E configuration file must not be reattached.
					continue;
				}

				// Both lookups may yield null when nothing was recorded for the original.
				MDFObject newParent = (MDFObject) cloneEnvironment._originalFile2newParent.get(original);
				String newFileName = (String) cloneEnvironment._originalFile2newFileName.get(original);

				// a reattach is done if it is requested by the environment
				// or if the clone has no inferred identity
				if (cloneEnvironment.isReattachFiles() || theClone.getInferredIdentity() == null) {
					reattachToClonedFile(original, theClone, newParent, newFileName, deleteFileWithSameName);
				}

				// Runs after any reattach; renameClonedFile does nothing for an empty name or one
				// equal to the original file name.
				if (theClone.getInferredIdentity() != null) {
					renameClonedFile(theClone, newFileName);
				}
			}

			// remove null-elements
			if (original == null) {
				// Removal goes through the iterator so the map can shrink during iteration.
				// Entries kept are those whose original has a file and whose clone is null,
				// removed, or has no local copy and a changed UUID.
				original2CloneIterator.remove();
			} else if (original.getFile() == null) {
				// originals without a file resource are not kept in the map
				original2CloneIterator.remove();
			} else if (theClone != null && !theClone.mdfIsRemoved() && theClone.getFile() != null && theClone.getFile()
					.hasLocalCopy()) {
				// remove source and target-file from map, if the target-file has a local-copy
				original2CloneIterator.remove();
			} else if (theClone != null && !theClone.mdfIsRemoved() && theClone.getUUID().equals(original.getUUID())) {
				// if the UUID of an element did not change then it must not be reattached to the file.
				original2CloneIterator.remove();
			}
		}
	}

	/**
	 * Does nothing when the clone has no file resource.
	 */
	private static void reattachToClonedFile(MDFFile original, MDFFile theClone, MDFObject newParent,
											 String newFileName, boolean deleteFileWithSameName) {
		IFileResource resourceOfClone = theClone.getFile();
		if (resourceOfClone == null) {
			return;
		}

		reattach(original, theClone, newParent, newFileName, deleteFileWithSameName);
	}

	/**
	 * Returns silently if either object is not an MDFFile, there is no file manager, the target is
	 * a top-level configuration file, or the original file is missing on disk.
	 */
	public static void reattach(MDFObject original, MDFObject attachTo, MDFObject newParent, String newFileName,
								boolean deleteFileWithSameName) {
		if (!(original instanceof MDFFile)) {
			return;
		}

		if (!(attachTo instanceof MDFFile)) {
			return;
		}

		IMDFFileManager fileManager = original.mdfGetOutermostPackage().getFileManager();
		if (fileManager == null) {
			return;
		}

		MDFFile fileObjectToAttachTo = (MDFFile) attachTo;
		MDFObject parent = fileObjectToAttachTo.refImmediateComposite();
		if (parent == null && (fileManager.isModelImExportConfigurationFile(fileObjectToAttachTo))) {
			// The model I/E configuration file must not be reattached.
			return;
		}

		IFileResource resourceOfOriginal = ((MDFFile) original).getFile();
		if (resourceOfOriginal == null) {
			return;
		}
		File originalFile = resourceOfOriginal.getFile();
		// There is nothing to reattach to when the original file no longer exists on disk.
		if (!originalFile.exists()) {
			return;
		}

		IStatus status = fileObjectToAttachTo.mdfReattachFile(originalFile, newParent, newFileName,
				deleteFileWithSameName);
		// A failed reattach is only logged; the caller is not told.
		if (!status.isOK()) {
			Log.log(status);
		}
	}

	/**
	 * Sets the clone's name attribute to newFileName when that name is non-empty and differs from
	 * the original file name.
	 */
	private static void renameClonedFile(MDFFile theClone, String newFileName) {

		// check the name of the file being renamed
		if (newFileName == null || newFileName.isEmpty()) {
			return;
		}

		if (newFileName.equals(theClone.mdfGetOrigFileName())) {
			return;
		}

		// get the feature of the name attribute of the file
		String nameAttribute = theClone.mdfGetFeatureOfNameAttribute();
		if (nameAttribute == null) {
			return;
		}

		// get the file resource of the clone
		IFileResource resourceOfClone = theClone.getFile();
		if (resourceOfClone == null) {
			return;
		}

		IMDFFileManager fileManager = theClone.mdfGetOutermostPackage()
				.getFileManager();
		if (fileManager == null) {
			return;
		}

		// The value is written through the class's name attribute; the feature string above is
		// only checked for null.
		theClone.mdfSetValue(theClone.mdfGetClass()
				.mdfGetNameAttribute(), newFileName);
	}

	/**
	 * Adds clone UUID -> original UUID for every pair with both sides present, including removed
	 * clones; a null mapping makes this a no-op. An equal clone UUID overwrites the earlier entry.
	 */
	public static void postProcessFilesAfterCloneCollectUuidChanges(ICloneEnvironment cloneEnvironment,
																	Map<String, String> uuidNew2OldMapping) {
		for (Map.Entry<MDFFile, MDFFile> original2Clone : cloneEnvironment.getOriginalFileToClone()
				.entrySet()) {

			MDFFile original = original2Clone.getKey();
			MDFFile theClone = original2Clone.getValue();
			if (original != null && theClone != null) {
				if (uuidNew2OldMapping != null) {
					// clone.getUUID() -> original.getUUID()
					// intentionally no mapping to null values should be done
					uuidNew2OldMapping.put(theClone.getUUID(), original.getUUID());
				}
			}
		}
	}
}
