package vi.mdf.nodsl.modeling.util.filesupport.importexport.file;

import java.io.File;

/**
 * Holds the file's state when it was recorded. Size and existence are not refreshed later.
 */
public class ImportedFileInformation {

	private File _file;
	private String _checkSum;
	private long _size;
	private boolean _exists;

	public ImportedFileInformation(File file, String checkSum) {
		this._file = file;
		this._checkSum = checkSum;
		// File.length() gives 0 for a missing file, so such a file has size 0 and exists() false.
		this._size = file.length();
		this._exists = file.isFile();
	}

	public File getFile() {
		return _file;
	}

	public String getChecksum() {
		return _checkSum;
	}

	/**
	 * 
	 * @return the size according to {@link File#length()}. Zero if the file does
	 *         not exists
	 * 
	 */
	public long getSize() {
		return _size;
	}

	public boolean exists() {
		return _exists;
	}

}
