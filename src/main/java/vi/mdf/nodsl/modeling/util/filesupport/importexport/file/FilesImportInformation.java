/*
 * Records the outcome of a file import: the resources whose files could not be found, and the
 * files that were imported, keyed by their MDFFile UUID with a checksum taken from the file
 * manager. addFilesImported computes the checksum and stores the entry, and the lookup methods
 * read it back by UUID.
 */
package vi.mdf.nodsl.modeling.util.filesupport.importexport.file;

import aquintos.mdf.filesupport.IFileResource;
import aquintos.mdf.filesupport.IMDFFileManager;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFFile;

public class FilesImportInformation {

	private Set<MissingFileInformation> _missingFileInformation = new HashSet<>();
	/**
	 * Keyed by MDFFile UUID, so adding the same UUID again replaces the earlier entry.
	 */
	private Map<String, ImportedFileInformation> _filesImported = new HashMap<>();

	public Set<MissingFileInformation> getMissingFileInformation() {
		return Collections.unmodifiableSet(_missingFileInformation);
	}

	public void addMissingFileInformation(MissingFileInformation info) {
		this._missingFileInformation.add(info);
	}

	protected void clearFilesImported() {
		// Assigns a new map rather than clearing the old one, so key sets returned earlier still
		// show the old entries.
		this._filesImported = new HashMap<String, ImportedFileInformation>();
	}

	/**
	 * Return the {@link ImportedFileInformation} for OK imported files
	 * 
	 * @param file file
	 * @return ImportedFileInformation
	 */
	public ImportedFileInformation getImportedFile(MDFFile file) {
		return _filesImported.get(file.getUUID());
	}

	public Set<String> getUuidsOfImportedFiles() {
		// A live view of the current map, not a copy: removing a UUID here removes its entry.
		return _filesImported.keySet();
	}


	public File getFileOfImportedFile(MDFFile file) {
		ImportedFileInformation importedFileInformation = _filesImported.get(file.getUUID());
		// Null when the file was never added through addFilesImported.
		if (importedFileInformation == null) {
			return null;
		}
		return importedFileInformation.getFile();
	}

	/**
	 * A snapshot of an IFileResource's identifying values; the no-argument constructor leaves all
	 * four fields null.
	 */
	public static class MissingFileInformation implements Serializable {

		private static final long serialVersionUID = -5112762302850944006L;

		private String _uuid;
		private String _originalFileId;
		private String _fileName;
		private String _path;

		public MissingFileInformation() {

		}

		public MissingFileInformation(IFileResource resource) {
			this._uuid = resource.getMDFFile().getUUID();
			this._originalFileId = resource.getFileId();
			this._fileName = resource.getFileName();
			this._path = resource.getPath();
		}

		public String getUuid() {
			return _uuid;
		}

		public String getOriginalFileId() {
			return _originalFileId;
		}

		public String getFileName() {
			return _fileName;
		}

		/**
		 * 
		 * @return the path of the file referenced by the IFileResource
		 */
		public String getPath() {
			return _path;
		}

	}

	public void addFilesImported(MDFFile mdfFile, IMDFFileManager fileManager, File file) {
		// The checksum is taken now, and ImportedFileInformation also fixes the size and existence
		// at this moment.
		String checkSum = fileManager.calculateChecksum(file);

		ImportedFileInformation importedFileInformation = new ImportedFileInformation(file, checkSum);

		_filesImported.put(mdfFile.getUUID(), importedFileInformation);

	}

}
