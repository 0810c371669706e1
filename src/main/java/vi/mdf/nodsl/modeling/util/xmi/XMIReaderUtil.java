package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.utilities.UtilitiesAccess;
import aquintos.utilities.fileaccess.IFileReader;
import aquintos.utilities.io.ZIPUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Opens XMI model files for reading.
 */
public final class XMIReaderUtil {

	/** The entry of a model archive that holds the XMI document. */
	private static final String MODEL_ENTRY = "model.xmi"; //$NON-NLS-1$

	private XMIReaderUtil() {
	}

	/**
	 * Opens the XMI document of a model file as UTF-8 text: the entry "model.xmi" when the file
	 * is a zip archive, otherwise the file itself. The returned reader's file is the given file, so
	 * it can be opened again from there; closing the reader closes the file.
	 *
	 * @param modelFile
	 *            a model archive or a plain XMI file
	 * @return a reader positioned at the start of the XMI document
	 * @throws IOException
	 *             if the file cannot be opened or the archive holds no "model.xmi"
	 */
	public static IFileReader createFileReader(File modelFile) throws IOException {
		InputStream stream;
		if (ZIPUtil.isZipArchive(modelFile)) {
			stream = openModelEntry(modelFile);
		}
		else {
			stream = new BufferedInputStream(new FileInputStream(modelFile));
		}
		return UtilitiesAccess.getFileReaderFactory()
				.createFileReader(new InputStreamReader(stream, StandardCharsets.UTF_8), modelFile);
	}

	/**
	 * Opens the "model.xmi" entry; closing the returned stream also closes the archive.
	 */
	private static InputStream openModelEntry(File modelFile) throws IOException {
		final ZipFile zipFile = new ZipFile(modelFile, StandardCharsets.UTF_8);
		try {
			ZipEntry entry = zipFile.getEntry(MODEL_ENTRY);
			if (entry == null) {
				throw new IOException(MessageFormat.format("No entry {0} in model archive {1}", MODEL_ENTRY, //$NON-NLS-1$
						modelFile.getAbsolutePath()));
			}
			return new FilterInputStream(new BufferedInputStream(zipFile.getInputStream(entry))) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					}
					finally {
						zipFile.close();
					}
				}
			};
		}
		catch (IOException | RuntimeException e) {
			zipFile.close();
			throw e;
		}
	}
}
