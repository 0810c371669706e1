/*
 * Records, for an export, which model file each on-disk file belongs to and the download result,
 * on top of the inherited result base.
 */
package vi.mdf.nodsl.modeling.util.filesupport.importexport.file;

import aquintos.mdf.filesupport.DownloadResult;
import aquintos.utilities.Pair;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFFile;

/**
 * Container class for gathered information of Files to export.
 * 
 */
public class FileExportResult extends AbstractExportImportResult<MDFFile> {

    /**
     * Keyed by disk file so per-file zip failures can be traced back to their model file; adding a
     * second model file with the same disk file replaces the first.
     */
    protected final Map<File, MDFFile> _fileToMDFFile = new HashMap<File, MDFFile>();
    private DownloadResult _result = new DownloadResult();

    public void addFile(File file, MDFFile mdfFile) {
        _fileToMDFFile.put(file, mdfFile);
    }

    public Map<File, MDFFile> getFiles() {
        return _fileToMDFFile;
    }

    /**
     * Turns each inherited file/throwable pair into a ZipError carrying the model file, the
     * absolute path and the message. Pairs whose file was never added are dropped, and an empty
     * map yields an empty set.
     */
    @Override
    public Set<ZipError> getZipErrors() {
        Set<ZipError> errors = new HashSet<ZipError>();
        if (!_fileToMDFFile.isEmpty()) {
            for (Pair<File, Throwable> pair : _zipErrors) {
                MDFFile file = _fileToMDFFile.get(pair.getValue1());
                if (file != null) {
                    errors.add(new ZipError(file, pair.getValue1().getAbsolutePath(), pair.getValue2().getLocalizedMessage()));
                }
            }
            return errors;
        }
        return errors;
    }

    public DownloadResult getDownloadResult() {
        return _result;
    }

    public void setDownloadResult(DownloadResult result) {
        this._result = result;
    }
}
