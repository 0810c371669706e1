package vi.mdf.nodsl.modeling.util.filesupport.importexport.file;

import aquintos.mdf.filesupport.IMDFFileManager;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * 
 * Encapsulates the data needed to import files.
 * 
 *
 */
public final class ImportFilesEnvironment {

    /**
     * All the files to import
     */
    private final Set<MDFFile> _files;

    /**
     * Mapping from the new UUID to the old UUID.
     */
    private final Map<String, String> _newUuid2OldUuidMapping;

    /**
     * Tells whether the import is done from a backup.
     */
    private boolean _isImportFromBackup = false;

    /**
     * The outermost package providing the file manager.
     */
    private MDFOutermostPackage _outermostPacakge;

    /**
     * The file being imported from.
     */
    private File _inputFile;

    /**
     * Tells whether locked files may be overwritten.
     */
    private boolean _isOverwriteLockedFiles;

    /**
     * Tells whether overwritten files are shown.
     */
    private boolean _isShowOverwrittenFiles;

    /**
     * Tells whether the import is done from an init model.
     */
    private boolean _isImportFromInitModel = false;

    /**
     * Tells whether managed files definitions are imported as well.
     * 
     * Default behavior is to import managed files.
     */
    private boolean _isImportManagedFilesDefinitions = true;


    /**
     * Instances come only from create(), then the chained setters.
     */
    private ImportFilesEnvironment() {
        _files = new HashSet<>();
        _newUuid2OldUuidMapping = new HashMap<>();
    }


    public static ImportFilesEnvironment create() {
        return new ImportFilesEnvironment();
    }


    public File getInputFile() {
        return _inputFile;
    }


    public ImportFilesEnvironment setInputFile(File inputFile) {
        this._inputFile = inputFile;
        return this;
    }


    public MDFOutermostPackage getOutermostPackage() {
        return _outermostPacakge;
    }


    public ImportFilesEnvironment setOutermostPackage(MDFOutermostPackage outermostPacakge) {
        this._outermostPacakge = outermostPacakge;
        return this;
    }


    public boolean isShowOverwrittenFiles() {
        return _isShowOverwrittenFiles;
    }


    public ImportFilesEnvironment setShowOverwrittenFiles(boolean isShowOverwrittenFiles) {
        this._isShowOverwrittenFiles = isShowOverwrittenFiles;
        return this;
    }


    public boolean isOverwriteLockedFiles() {
        return _isOverwriteLockedFiles;
    }


    public ImportFilesEnvironment setOverwriteLockedFiles(boolean isOverwriteLockedFiles) {
        this._isOverwriteLockedFiles = isOverwriteLockedFiles;
        return this;
    }


    public boolean isImportFromBackup() {
        return _isImportFromBackup;
    }


    public ImportFilesEnvironment setImportFromBackup(boolean isImportFromBackup) {
        this._isImportFromBackup = isImportFromBackup;
        return this;
    }


    public Collection<MDFFile> getFilesToImport() {

        /**
         * Filter managed files definition
         */
        if (_isImportManagedFilesDefinitions) {
            // Returns the internal set itself, while the filtering branch returns a new set.
            return _files;
        }

        // The outermost package is only needed here, so setOutermostPackage must have been called
        // before excluding managed files definitions.
        final IMDFFileManager fileManager = _outermostPacakge.getFileManager();
        return _files.stream()
                .filter(f -> !fileManager.isManagedFilesDefinition(f))
                .collect(Collectors.toSet());
    }


    public ImportFilesEnvironment setFilesToImport(Collection<MDFFile> files) {
        // Adds to the files already collected instead of replacing them. Files from
        // setElementsToImport end up in the same set, and duplicates collapse.
        _files.addAll(files);
        return this;
    }


    /**
     * Parse the elements to find the file objects to import.
     */
    public ImportFilesEnvironment setElementsToImport(Collection<MDFObject> elements) {

        for (MDFObject mdfObject : elements) {
            // Each element may contribute several file objects, and all of them are merged into
            // one set.
            _files.addAll(FileExportImportHelper.parseFileObjects(mdfObject));
        }

        return this;
    }


    public ImportFilesEnvironment setNewUuid2OldUuidMpping(Map<String, String> newUuid2OldUuidMapping) {

        // A null or empty map leaves the current mapping unchanged. Otherwise its entries are
        // added, and a key already present takes the new value.
        if ((newUuid2OldUuidMapping != null) && !newUuid2OldUuidMapping.isEmpty()) {
            this._newUuid2OldUuidMapping.putAll(newUuid2OldUuidMapping);
        }

        return this;
    }


    public Map<String, String> getNewUuid2OldUuidMapping() {

        if (_newUuid2OldUuidMapping == null) {
            return Collections.emptyMap();
        }

        // A read-only view, so it also shows mappings added later.
        return Collections.unmodifiableMap(_newUuid2OldUuidMapping);
    }


    public ImportFilesEnvironment setIsImportFromInitModel(boolean isImportFromInitModel) {
        this._isImportFromInitModel = isImportFromInitModel;
        return this;
    }


    public boolean isImportFromInitModel() {
        return _isImportFromInitModel;
    }


    /**
     * Defaults to true. With false, getFilesToImport drops managed files definitions and then
     * needs the outermost package.
     */
    public ImportFilesEnvironment setImportManagedFilesDefinitions(boolean isImportManagedFilesDefinitions) {
        this._isImportManagedFilesDefinitions = isImportManagedFilesDefinitions;
        return this;
    }


    public boolean isImportManagedFilesDefinitions() {
        return _isImportManagedFilesDefinitions;
    }

}
