package vi.mdf.nodsl.modeling.util.filesupport.importexport.file;

import java.io.File;
import java.util.List;
import java.util.Map;

final class ZipEntryWrapper {

	static final String ENTRY_TOKEN_SEPARATOR = "/";
	static final String PATH_SEPARATOR = "\\";

	private String _rootFolderInZip;

	/**
	 * The file or folder to put into the zip. A folder is added with all the files it contains.
	 */
	private File _fileToZip;

	/**
	 * @param folder the root folder of the zip entries. May be `null`.
	 */
	public void setRootFolder(String folder) {
		this._rootFolderInZip = folder;
	}

	/**
	 * @param file the {@link File} to put inside the zip at {@link #setRootFolder(String)}.
	 */
	public void setFile(File file) {
		this._fileToZip = file;
	}

	private String getRootFolder() {
		return _rootFolderInZip;
	}

	public File getFile() {
		return _fileToZip;
	}

	/**
	 * Collects the zip entry names of the file, or of all files inside the folder, of the given wrapper together with
	 * the related files. Entry names are relative to the parent of the wrapped file, prefixed with the root folder if
	 * one is set.
	 * 
	 * @param zipEntryWrapper the {@link ZipEntryWrapper} describing the file or folder to add.
	 * @param entriesToIgnore entry names and file names which are not added. May be `null`.
	 * @param zipEntriesToFiles receives the entry names mapped to their files.
	 */
	public static void mergeZipEntriesAndRelatedFiles(ZipEntryWrapper zipEntryWrapper, List<String> entriesToIgnore,
			Map<String, File> zipEntriesToFiles) {

		File file = zipEntryWrapper.getFile();
		if (file == null) {
			return;
		}

		String rootFlderInZip = zipEntryWrapper.getRootFolder();
		// The +1 skips the separator after the parent path, so entry names start with the wrapped
		// file's own name. For example, a parent of "C:\data" (7 chars) gives 8, and
		// "C:\data\docs\a.txt" becomes "docs/a.txt". The wrapped file needs a parent, because
		// getParentFile() returns null otherwise.
		int lenghtOfRootPath = file.getParentFile().getAbsolutePath().length() + 1;

		mergeZipEntryAndFiles(rootFlderInZip, lenghtOfRootPath, file, entriesToIgnore, zipEntriesToFiles);

	}

	private static void mergeZipEntryAndFiles(String rootFlderInZip, int lenghtOfRootPath, File file,
			List<String> entriesToIgnore, Map<String, File> zipEntriesToFiles) {

		// A path that is neither a file nor a directory, such as one that does not exist, adds
		// nothing.
		if (file.isFile()) {

			// Zip entry names use "/", so Windows backslashes are converted.
			String zipEntryName = file.getAbsolutePath().substring(lenghtOfRootPath).replace(PATH_SEPARATOR,
					ENTRY_TOKEN_SEPARATOR);

			if (rootFlderInZip != null) {
				zipEntryName = rootFlderInZip.concat(ENTRY_TOKEN_SEPARATOR).concat(zipEntryName);
			}

			// Here the full entry name is compared, including the root folder prefix. Inside
			// folders, children are also skipped by their plain name.
			if ((entriesToIgnore != null) && entriesToIgnore.contains(zipEntryName)) {
				return;
			}

			// A later file with the same entry name replaces the earlier one.
			zipEntriesToFiles.put(zipEntryName, file);

		} else if (file.isDirectory()) {

			// The same root length is passed down, so nested files keep paths relative to the top
			// parent.
			for (File theFile : file.listFiles()) {

				/* Skip ignored file names. */
				if ((entriesToIgnore != null) && entriesToIgnore.contains(theFile.getName())) {
					continue;
				}

				mergeZipEntryAndFiles(rootFlderInZip, lenghtOfRootPath, theFile, entriesToIgnore, zipEntriesToFiles);
			}
		}
	}
}
