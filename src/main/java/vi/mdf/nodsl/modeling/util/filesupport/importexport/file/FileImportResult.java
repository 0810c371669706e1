/*
 * Extends the export result with import outcomes: files to be overwritten, files blocked by a
 * lock, files without a usable destination folder, files not downloaded and files absent from the
 * archive. Each category is kept per model file, with the path or file name as value where one is
 * recorded, so adding the same model file again keeps only the last value.
 */
package vi.mdf.nodsl.modeling.util.filesupport.importexport.file;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFFile;

/**
 * Container class for gathered information of Files to import.
 *
 */
public class FileImportResult extends FileExportResult {

    /**
     * Filled by FileCollector's isLocked and handleOverwritenFiles; every getter here returns its
     * live collection without copying.
     */
    private final Map<MDFFile, String> _overwrittenFiles = new HashMap<MDFFile, String>();
    private final Map<MDFFile, String> _lockedFiles = new HashMap<MDFFile, String>();
    private final Set<MDFFile> _invalidDestinationFolders = new HashSet<MDFFile>();
    private Map<MDFFile, String> _notDownloadedFils = new HashMap<>();
    private Map<MDFFile, String> _filesNotInZip = new HashMap<MDFFile, String>();

    public void addOverwrittenFile(MDFFile mdfFile, String file) {
        _overwrittenFiles.put(mdfFile, file);
    }

    public Map<MDFFile, String> getOverwrittenFiles() {
        return _overwrittenFiles;
    }

    public void addLockedFile(MDFFile mdfFile, String file) {
        _lockedFiles.put(mdfFile, file);
    }

    public Map<MDFFile, String> getLockedFiles() {
        return _lockedFiles;
    }

    public void addInvalidDestionationFolder(MDFFile file) {
        _invalidDestinationFolders.add(file);
    }

    public Set<MDFFile> getInvalidDestinationFolders() {
        return _invalidDestinationFolders;
    }

    public void addNotDownloadedFiles(MDFFile mdfFile, String file) {
        _notDownloadedFils.put(mdfFile, file);
    }

    public Map<MDFFile, String> getNotDownloadedFiles() {
        return _notDownloadedFils;
    }

	/**
	 * Add information about a file which is not contained in the zip.
	 */
	public void addFileNotInZip(MDFFile mdfFile, String fileName) {
		_filesNotInZip.put(mdfFile, fileName);
	}
	
	public Map<MDFFile, String> getFilesNotInZip() {
		return _filesNotInZip;
	}
}
