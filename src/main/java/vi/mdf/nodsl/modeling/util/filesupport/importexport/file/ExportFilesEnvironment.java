package vi.mdf.nodsl.modeling.util.filesupport.importexport.file;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFFile;

/**
 * Environment for {@link MDFFile MDFFiles} during export.
 */
public final class ExportFilesEnvironment
{

    /**
     * See {@link #getFiles()}.
     */
    private final Set<MDFFile> _files;


    /**
     * Private constructor.
     */
    private ExportFilesEnvironment()
    {
        // A HashSet, so duplicate files collapse and the order in which they were added is not
        // kept.
        this._files = new HashSet<>();
    }


    /**
     * Returns a new ExportEnvironment for {@link MDFFile}.
     * 
     * @return the new environment
     */
    public static ExportFilesEnvironment create()
    {
        // The only way to create an environment. Each call gives a new, empty one with all flags
        // false.
        return new ExportFilesEnvironment();
    }


    /**
     * Returns a set of {@link MDFFile}s which should be exported.
     * 
     * <p/>
     * 
     * In the case of an incremental export a previous md5 calculation might already be stored.<br/>
     * 
     * Otherwise a new md5 is calculated when accessing {@link MDFFile#getFileMD5()} for the first time.
     * 
     * @return see above
     */
    public Set<MDFFile> getFiles()
    {
        // Returns the live set. Files added here by the caller become part of the export.
        return this._files;
    }


    /**
     * Adds the {@link MDFFile}s to be exported during export process.
     * 
     * @param files
     *            see {@link #getFiles()}
     *            
     * @return this environment
     * 
     * @see #getFiles()
     */
    public ExportFilesEnvironment setFiles(final Collection<? extends MDFFile> files)
    {
        // Adds to the existing files rather than replacing them, so repeated calls accumulate. A
        // null collection throws NullPointerException.
        this._files.addAll(files);
        return this;
    }

    /** only export files which are managed by the CGKP */
	private boolean _isOnlyManagedFiles;

	/**
	 * {@link #_isOnlyManagedFiles}
	 * 
	 * @param isOnlyManagedFiles
	 * @return this environment
	 */
	public ExportFilesEnvironment setOnlyManagedFiles(final boolean isOnlyManagedFiles) {
		this._isOnlyManagedFiles = isOnlyManagedFiles;
		return this;
	}

	/**
	 * {@link #_isOnlyManagedFiles}
	 */
	public boolean isOnlyManagedFiles() {
		return this._isOnlyManagedFiles;
	}

	/** controls if redundant PROPERTYVALUE_SUCCNUMBER attributes are set */
	private boolean _isExportForBackup;

	/**
	 * {@link #_isExportForBackup}
	 * 
	 * @return this environment
	 */
	public ExportFilesEnvironment setExportForBackup(final boolean isExportForBackup) {
		// False unless set.
		this._isExportForBackup = isExportForBackup;
		return this;
	}

	/**
	 * {@link #_isExportForBackup}
	 */
	public boolean isExportForBackup() {
		return this._isExportForBackup;
	}

	/** represents the PROPERTYVALUE_SUCCESSNUMBER of files, for which it should be exported. Must be set by client and not be <code>null</code>. */
	private Long _pvSuccNumberForFiles = Long.MIN_VALUE;

	/**
	 * {@link #_pvSuccNumberForFiles}
	 * 
	 * @return the PROPERTYVALUE_SUCCESSNUMBER of the files
	 */
	public Long getPvSuccNumberForFiles() {
		// Long.MIN_VALUE until the client sets it.
		return this._pvSuccNumberForFiles;
	}

	/**
	 * {@link #_pvSuccNumberForFiles}
	 * 
	 * @return this environment
	 */
	public ExportFilesEnvironment setPvSuccNumberForFiles(final Long pvSuccForFiles) {
		// There is no null check here, so keeping this non-null is up to the caller.
		this._pvSuccNumberForFiles = pvSuccForFiles;
		return this;
	}

	/** indicates if missing or empty files leads to an error or not */
	private boolean _ignoreMissingFiles;

	/**
	 * {@link #_ignoreMissingFiles}
	 */
	public boolean isIgnoreMissingFiles() {
		// False by default, so missing or empty files lead to an error unless this is set.
		return this._ignoreMissingFiles;
	}

	/**
	 * {@link #_ignoreMissingFiles}
	 * 
	 * @return this environment
	 */
	public ExportFilesEnvironment setIgnoreMissingFiles(final boolean ignoreMissingFiles) {

		this._ignoreMissingFiles = ignoreMissingFiles;
		return this;
	}

}
