/*
 * Gathers the model files to be written into or read from a zip archive and records the outcome
 * for each file in the result containers. For export, collectForExport resolves each file's
 * resource, from a backup folder when one applies. It queues files whose local copy is absent or
 * fails the checksum, then either drops them (offline, non-backup export) or downloads them.
 * Finally it points every collected member of a reuse group at that group's newest local file. For
 * import, collectForImport first scans the archive's entry names, then rejects locked files,
 * resolves a target directory for each remaining file and merges it into a map from zip entry to
 * related files.
 */
package vi.mdf.nodsl.modeling.util.filesupport.importexport.file;

import aquintos.log.Log;
import aquintos.mdf.filesupport.DownloadResult;
import aquintos.mdf.filesupport.GetFilesEnvironment;
import aquintos.mdf.filesupport.IFileLocationManager;
import aquintos.mdf.filesupport.IFileResource;
import aquintos.mdf.filesupport.IMDFFileManager;
import aquintos.utilities.fileaccess.FileUtil;
import aquintos.utilities.status.ResultStatus;
import aquintos.utilities.string.StringUtil;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.status.nodsl.base.IResultStatus;

public final class FileCollector {

    /**
     * Export holder mapping each model file to the on-disk file to pack, plus the backup folder
     * the files were resolved against; getFiles returns the map itself, so callers fill and edit
     * it in place.
     */
    static class CollectedFilesForExport {
        private Map<MDFFile, File> _toExport = new HashMap<MDFFile, File>();
        private IPath _backupFolder;

        Map<MDFFile, File> getFiles() {
            return _toExport;
        }

        void setBackupFolder(IPath backupFolder) {
            this._backupFolder = backupFolder;
        }

        IPath getBackupFolder() {
            return _backupFolder;
        }
    }

    /**
     * Import holder; the constructor copies the entries of both arguments, so later changes to the
     * caller's map or list do not reach this object, though the inner sets of the map are shared.
     */
    static class CollectedFilesForImport {
        Map<String, Set<String>> _zipEntryToRelatedFiles = new HashMap<>();
        List<MDFFile> _changedFiles = new ArrayList<>();

        CollectedFilesForImport(Map<String, Set<String>> zipEntryToRelatedFiles, List<MDFFile> changedFiles) {
            this._zipEntryToRelatedFiles.putAll(zipEntryToRelatedFiles);
            this._changedFiles.addAll(changedFiles);
        }

        List<MDFFile> getChangedFiles() {
            return _changedFiles;
        }

        Map<String, Set<String>> getZipEntriesToRelatedFils() {
            return _zipEntryToRelatedFiles;
        }
    }

    /**
     * Method to pick reuses of the given MDFFiles in MDFFiles Through this Method we will pick all the files
     * which is used in the MDFFiles This filees may be used in other MDFFiles so we will check all the reuses of the
     * files and then pick the newest among them which has modification time greater than all the group of reused File
     * for the current MDFFile
     *
     * @param reusedFileObjets
     *            Reused MDFFiles of current Selected Model Elements
     * @param backupFolder
     *            Backup folder, Null if backup need not to be considered
     * @param collectedFilesForExport
     *            Collected files whose entries are replaced by the newest file of their reuse group
     */
    private static void collectNewestFileOfReuses(Set<MDFFile> reusedFileObjets, IPath backupFolder, CollectedFilesForExport collectedFilesForExport) {
        if (reusedFileObjets.isEmpty()) {
            return;
        }

        // Shared with getNewestFileOfReuse, which marks every member of a group it scans; the
        // filter then skips set members already covered by an earlier group, so each group is
        // evaluated once. Example: if A and B reuse each other, handling A marks both and B is
        // skipped.
        Set<MDFFile> processed = new HashSet<>();

        reusedFileObjets.stream().filter(f -> {
            return !processed.contains(f);
        }).forEach(f -> {
            Set<MDFFile> reuses = MDFObjectUtil.getReUsesOfObject(f);
            File newestFile = getNewestFileOfReuse(reuses, backupFolder, processed);
            // Null when no member of the group has a local copy, in which case the entries
            // collected earlier stay as they are.
            if (newestFile != null) {
                // Only members already in the export map are redirected, so removed, unresolvable
                // or dropped files are not added back by reuse handling.
                reuses.stream().filter(r -> collectedFilesForExport.getFiles().containsKey(r)).forEach(r -> {
                    collectedFilesForExport.getFiles().put(r, newestFile);
                });
            }
        });
    }

    /**
     * Keeps the local file with the greatest lastModified, marking each member processed even when
     * it has no resource or local copy. A file equal to the current choice or not newer is
     * skipped, so ties keep the first found: timestamps 100, 300, 300 give the first 300 file in
     * iteration order.
     */
    private static File getNewestFileOfReuse(Set<MDFFile> reuses, IPath backupFolder, Set<MDFFile> processed) {
        File newestFile = null;
        for (MDFFile reuse : reuses) {
            processed.add(reuse);
            IFileResource resource = getResourceForFile(reuse, backupFolder);
            if (resource != null && resource.hasLocalCopy()) {
                File currentFile = resource.getFile();
                if ((newestFile != null) && (newestFile.equals(currentFile) || newestFile.lastModified() >= currentFile.lastModified())) {
                    continue;
                }
                newestFile = currentFile;
            }
        }
        return newestFile;
    }

    /**
     * Without a backup folder the file's own resource is used; otherwise the resource is looked up
     * in the directory the location manager derives for this file under the backup folder. A null
     * result is treated as invalid by the export loop.
     */
    private static IFileResource getResourceForFile(MDFFile file, IPath backupFolder) {
        if (backupFolder == null) {
            return file.getFile();
        }
        MDFOutermostPackage outermost = file.mdfGetOutermostPackage();
        IMDFFileManager fileManager = outermost.getFileManager();
        IFileLocationManager fileLocationManager = fileManager.getFileLocationManager();
        IPath readLocation = fileLocationManager.getFileDirectoryInDefaultFilesWorkspace(file, true, backupFolder);
        return fileManager.getResourceFromDirectory(file, readLocation);
    }

    static IResultStatus<?> collectForExport(Set<MDFFile> files, ExportFilesEnvironment exportFilesEnvironment, MDFOutermostPackage outermost, FileExportResult result,
            IProgressMonitor monitor) {

        // Progress budget: 90 units for the per-file loop, the remaining 10 for the missing-file
        // step and reuse handling.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
        IMDFFileManager fileManager = outermost.getFileManager();

        boolean isFromBackup = exportFilesEnvironment.isExportForBackup();
        Long pvSuccNumberForFiles = exportFilesEnvironment.getPvSuccNumberForFiles();
        IPath backupFolder = getBackupFolder(isFromBackup, pvSuccNumberForFiles, outermost);

        CollectedFilesForExport collectedFilesForExport = new CollectedFilesForExport();
        collectedFilesForExport.setBackupFolder(backupFolder);
        Set<IFileResource> missingLocally = new HashSet<IFileResource>();
        Set<MDFFile> reusedFileObjets = new HashSet<>();

        collectForExport(files, result, subMonitor, fileManager, backupFolder, collectedFilesForExport, missingLocally, reusedFileObjets,
                exportFilesEnvironment.isIgnoreMissingFiles());

        subMonitor.setWorkRemaining(10);

        IResultStatus<DownloadResult> downloadNoLocallyExistFiles;
        if (outermost.getDB().isInOfflineMode() && !isFromBackup) {
            removeMissingFile(missingLocally, result, collectedFilesForExport);
        } else {
            downloadNoLocallyExistFiles = downloadNoLocallyExistFiles(pvSuccNumberForFiles, fileManager, missingLocally);
            // A failed download ends collection with the download status itself, except in a
            // backup export that reports at least one not-loaded file, where collection goes on
            // with the files it has.
            if (!downloadNoLocallyExistFiles.isOK() && (!isFromBackup || downloadNoLocallyExistFiles.getResult().getNotLoadedFiles().isEmpty())) {
                return downloadNoLocallyExistFiles;
            }
        }

        // Runs after the missing-file step; since replacement only touches keys still in the map,
        // files removed as missing are not redirected.
        handleReuses(reusedFileObjets, backupFolder, collectedFilesForExport);

        subMonitor.setWorkRemaining(0);

        return ResultStatus.createOK(collectedFilesForExport);
    }

    /**
     * Each file advances the loop monitor by one unit. Reused files are noted before the removed
     * check, so a removed file still takes part in choosing its group's newest file, though it
     * never gets a map entry. A null resource marks the file invalid. A resolved file goes into
     * both the export map and the result.
     */
    private static void collectForExport(Set<MDFFile> files, FileExportResult result, SubMonitor subMonitor, IMDFFileManager fileManager, IPath backupFolder,
            CollectedFilesForExport collectedFilesForExport, Set<IFileResource> missingLocally, Set<MDFFile> reusedFileObjets, boolean ignoreMissingFiles) {
        SubMonitor loopMonitor = subMonitor.split(90).setWorkRemaining(files.size());
        for (MDFFile file : files) {
            loopMonitor.split(1);
            if (MDFObjectUtil.isReUsed(file)) {
                reusedFileObjets.add(file);
            }
            if (file.mdfIsRemoved()) {
                continue;
            }
            IFileResource resource = getResourceForFile(file, backupFolder);
            if (resource == null) {
                result.addInvalidElement(file);
                continue;
            }
            collectedFilesForExport.getFiles().put(file, resource.getFile());
            result.addFile(resource.getFile(), file);

            // Queued as missing when there is no local copy or the stored checksum does not match
            // the one computed from the file, unless missing files are ignored; the &&
            // short-circuits, so the checksum is computed only when a local copy exists.
            if ((!(resource.hasLocalCopy() && fileManager.compareChecksum(resource.getCheckSum(), fileManager.calculateChecksum(resource.getFile())))) && !ignoreMissingFiles) {
                missingLocally.add(resource);
            }
        }
    }

    /**
     * For a backup export the path is the backup root for the given number with a "backup" segment
     * appended; for an ordinary export the root itself is used when the number is positive.
     * Example: not for backup and number 0 gives null, so resources then come from
     * MDFFile.getFile().
     */
    public static IPath getBackupFolder(boolean isExportForBackup, long pvSuccNumberForFiles, MDFOutermostPackage outermost) {
        if (isExportForBackup) {
            return outermost.getFileManager().getFileLocationManager().getRootFilesDirectoryInWorkspaceForBackup(outermost, pvSuccNumberForFiles).append("backup");
        } else {
            if (pvSuccNumberForFiles > 0) {
                return outermost.getFileManager().getFileLocationManager().getRootFilesDirectoryInWorkspaceForBackup(outermost, pvSuccNumberForFiles);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns a plain OK without calling the file manager when nothing is missing. Otherwise all
     * missing resources are requested in one call with the file-count check disabled; the number
     * is passed only when non-null and zero or greater. Progress is not reported to the caller's
     * monitor.
     */
    private static IResultStatus<DownloadResult> downloadNoLocallyExistFiles(Long pvSuccNumberForFiles, IMDFFileManager fileManager, Set<IFileResource> missingLocally) {
        if (missingLocally.isEmpty()) {
            return ResultStatus.createOK();
        }

        GetFilesEnvironment getFilesAndRichTextsEnvironment = new GetFilesEnvironment(missingLocally);
        getFilesAndRichTextsEnvironment.setCheckNumberOfFiles(false);
        if (pvSuccNumberForFiles != null && pvSuccNumberForFiles >= 0) {
            getFilesAndRichTextsEnvironment.setPvSuccNumberForFiles(pvSuccNumberForFiles);
        }

        return fileManager.getFiles(getFilesAndRichTextsEnvironment, new NullProgressMonitor());
    }

    private static void handleReuses(Set<MDFFile> reusedFileObjets, IPath backupFolder, CollectedFilesForExport collectedFilesForExport) {
        if (!reusedFileObjets.isEmpty()) {
            collectNewestFileOfReuses(reusedFileObjets, backupFolder, collectedFilesForExport);
        }
    }

    /**
     * Reports the model file of each missing resource as invalid and removes it from the export
     * map.
     */
    private static void removeMissingFile(Set<IFileResource> missingLocally, FileExportResult exportResult, CollectedFilesForExport collectedFilesForExport) {
        for (IFileResource resource : missingLocally) {
            exportResult.addInvalidElement(resource.getMDFFile());
            collectedFilesForExport.getFiles().remove(resource.getMDFFile());
        }
    }

    /**
     * Returns a new set holding just the files the manager reports as managed; the input set is
     * left unchanged.
     */
    static Set<MDFFile> filterOutManagedFiles(Set<MDFFile> files, IMDFFileManager fileManager) {
        Set<MDFFile> managedFiles = new HashSet<>();
        for (MDFFile mdfFile : files) {
            if (fileManager.isManagedFile(mdfFile)) {
                managedFiles.add(mdfFile);
            }
        }
        return managedFiles;
    }

    /**
     * The monitor gets one unit per file to import. The archive is scanned first for entry names
     * with the old non-committed prefix. Each file must have a resource and file ID (else it is
     * marked invalid), must not be locked and must get a non-empty target directory. Files that
     * pass become UnzipEntryWrapper entries, merged into the zip-entry map and recorded in the
     * result under their destination path.
     */
    static CollectedFilesForImport collectForImport(ImportFilesEnvironment importFilesEnvironment, IMDFFileManager fileManager, FileImportResult importResult, SubMonitor monitor) {
        SubMonitor subMonitor = SubMonitor.convert(monitor, importFilesEnvironment.getFilesToImport().size());

        Set<String> nonCommitedFilesWithOldFileIdPrefix = new HashSet<>();
        getFilesWithOldNonCommitedFileIdPrefix(importFilesEnvironment.getInputFile(), nonCommitedFilesWithOldFileIdPrefix);
        Map<String, String> newUuid2OldUuidMapping = importFilesEnvironment.getNewUuid2OldUuidMapping();

        boolean isImportFromBackup = importFilesEnvironment.isImportFromBackup();

        Map<String, Set<String>> zipEntryToRelatedFiles = new HashMap<>();
        Collection<MDFFile> filesToImport = importFilesEnvironment.getFilesToImport();
        List<MDFFile> changedFiles = new ArrayList<>();

        for (MDFFile file : filesToImport) {
            subMonitor.split(1);
            IFileResource resource = file.getFile();
            if (resource == null || file.mdfGetFileID() == null) {
                importResult.addInvalidElement(file);
                continue;
            }

            if (!handleOverwritenFiles(resource, importFilesEnvironment, importResult)) {
                continue;
            }

            String targetDir = getTargetDir(fileManager, changedFiles, file, resource, isImportFromBackup, importResult);
            if (StringUtil.isNullOrEmpty(targetDir)) {
                continue;
            }

            String origUuid = FileExportImportHelper.getOriginalUuid(newUuid2OldUuidMapping, file);
            // The flag is true only when the file ID has the current non-committed prefix and the
            // ID without its first character is among the archive names found with the old prefix,
            // which are also stored without their first character.
            UnzipEntryWrapper zipEntryWrapper = new UnzipEntryWrapper(file, targetDir, file.mdfGetFileID().startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX)
                    && nonCommitedFilesWithOldFileIdPrefix.contains(file.mdfGetFileID().substring(1)), origUuid);
            UnzipEntryWrapper.mergeUnzipEntryAndRelatedFiles(zipEntryWrapper, zipEntryToRelatedFiles);
            importResult.addFile(zipEntryWrapper.getDestFilePath().toFile(), file);

        }
        return new CollectedFilesForImport(zipEntryToRelatedFiles, changedFiles);
    }

    /**
     * Returns false when isLocked reports the file locked, so the caller skips it. When
     * overwritten files are shown, an existing (not new) object whose local copy can be fetched is
     * recorded as overwritten; a second record for the same model file replaces the first, since
     * the map is keyed by it.
     */
    static boolean handleOverwritenFiles(IFileResource resource, ImportFilesEnvironment importFilesEnvironment, FileImportResult importResult) {
        boolean isOverwriteLockedFiles = importFilesEnvironment.isOverwriteLockedFiles();
        boolean isShowOverwrittenFiles = importFilesEnvironment.isShowOverwrittenFiles();
        if (isLocked(isShowOverwrittenFiles, isOverwriteLockedFiles, resource, importResult)) {
            return false;
        }
        if (isShowOverwrittenFiles && !resource.getMDFFile().refIsNewObject() && resource.fetchLocalCopy().getResult() != null) {
            importResult.addOverwrittenFile(resource.getMDFFile(), resource.getFile().getAbsolutePath());
        }
        return true;
    }

    /**
     * A null directory is reported as an invalid destination folder, always for backup imports
     * and, for ordinary imports, only when the helper cannot handle the missing configuration
     * folder. A file that has no resource or ID at this point is also rejected. An empty string
     * from the inner lookup is passed back unreported and skipped by the caller.
     */
    private static String getTargetDir(IMDFFileManager fileManager, List<MDFFile> changedFiles, MDFFile file, IFileResource resource, boolean isImportFromBackup,
            FileImportResult importResult) {
        String dir = getTargetDir(file, resource, isImportFromBackup, fileManager, changedFiles);
        if (dir == null) {
            if (isImportFromBackup
                    || (!isImportFromBackup && !FileExportImportHelper.handleNotFoundConfigurationFolder(file))) {
                importResult.addInvalidDestionationFolder(file);
            }
            return null;
        }
        if (file.getFile() == null || file.mdfGetFileID() == null) {
            importResult.addInvalidDestionationFolder(file);
            return null;
        }
        return dir;
    }

    /**
     * Backup imports always use the resource's own location. Otherwise import/export configuration
     * files go to their configuration directory. Managed files lacking a workspace definition get
     * a derived directory and, when it is non-empty, are added to changedFiles. Every other file
     * uses resource.getLocation().
     */
    private static String getTargetDir(MDFFile file, IFileResource resource, boolean isImportFromBackup, IMDFFileManager fileManager, List<MDFFile> changedFiles) {
        if (!isImportFromBackup && fileManager.isModelImExportConfigurationFile(file)) {
            return fileManager.getFileLocationManager().getDirectoryForImExportConfigurationFile(file);
        }
        if (!isImportFromBackup && fileManager.isManagedFile(file) && !fileManager.isManagedFilesWorkspaceDefiniton(file)) {
            String dir = fileManager.getFileLocationManager().getDirectoryForManagedFileWithoutWorkspaceDefinition(file);
            if (!StringUtil.isNullOrEmpty(dir)) {
                changedFiles.add(file);
            } else {
                Log.warning("Couldn't find directory for managed file without workspace definition for: " + file, new Object[0]);
            }
            return dir;
        }
        return resource.getLocation();
    }

    /**
     * Only an existing local file can be locked; without a local copy, or with a null file, the
     * result is false. A locked file is reported and blocks the import unless overwriting is
     * allowed and making it writable succeeds, in which case nothing is recorded here. An unlocked
     * file is recorded as overwritten when that listing is on.
     */
    private static boolean isLocked(boolean isShowOverwrittenFiles, boolean isOverwriteLockedFiles, IFileResource resource, FileImportResult refImportResult) {
        boolean isLocked = false;
        if (!resource.hasLocalCopy()) {
            return isLocked;
        }
        File theFile = resource.getFile();

        if (theFile == null) {
            return isLocked;
        }

        if (FileUtil.isFileLocked(theFile)) {
            if (isOverwriteLockedFiles) {
                if (!resource.getFile().setWritable(true)) {
                    isLocked = true;
                    refImportResult.addLockedFile(resource.getMDFFile(), resource.getFile().getAbsolutePath());
                }
            } else {
                isLocked = true;
                refImportResult.addLockedFile(resource.getMDFFile(), resource.getFile().getAbsolutePath());
            }

        } else if (isShowOverwrittenFiles) {
            refImportResult.addOverwrittenFile(resource.getMDFFile(), resource.getFile().getAbsolutePath());
        }
        return isLocked;
    }

    /**
     * Adds to the given set every entry name starting with the old non-committed prefix, with its
     * first character removed. A ZipException from ZipFile switches to the streaming reader; any
     * other exception is only logged and leaves the set as filled so far.
     */
    private static void getFilesWithOldNonCommitedFileIdPrefix(File zipFile, Set<String> nonCommitedEntries) {
        boolean readFromNonZip64File = false;
        
        // First attempt will be to read the zip file as a zip64 archive.
        try (ZipFile zipIn = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zipIn.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX)) {
                    nonCommitedEntries.add(name.substring(1));
                }
            }
        } catch(ZipException ze) {
            readFromNonZip64File = true;
        } catch(Exception e) {
            Log.logException("" , e);
        }
        
        if(readFromNonZip64File) {
            // Compatibility support for File Export/Import.
            getFilesWithOldNonCommitedFileIdPrefixFromNonZip64File(zipFile, nonCommitedEntries);
        }
    }
    
    /**
     * Reads entries one after another from a stream instead of the archive's central directory; an
     * IOException is logged with a localized message and ends the scan.
     */
    private static void getFilesWithOldNonCommitedFileIdPrefixFromNonZip64File(File zipFile, Set<String> nonCommitedEntries) {
        try (ZipInputStream zipInStream = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInStream.getNextEntry()) != null) {
                String name = zipEntry.getName();
                if (name.startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX)) {
                    nonCommitedEntries.add(name.substring(1));
                }
            }
        } catch(IOException e) {
            Log.logException(Messages.getString("FileExportImport.message.exception"), e);
        }
    }

}
