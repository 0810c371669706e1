/*
 * Opens gzip-compressed data as UTF-8 text and wraps the decompressed characters in a file reader
 * from the utilities factory, which getModelReader returns. A path that exists on disk is read
 * through a FileInputStream on its canonical path. A path that does not exist is looked up as a
 * resource by its trimmed path string instead. All the work happens in the constructor, so
 * construction throws IOException when the data is missing or is not gzip.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.utilities.UtilitiesAccess;
import aquintos.utilities.fileaccess.IFileReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class GZipFile
{
	/**
	 * Set by whichever create method the constructor picks; there is no other setter.
	 */
	private IFileReader _modelFileReader;

	public GZipFile(final String theFileName) throws IOException
	{
		this(new File(theFileName));
	}

	public GZipFile(final File theFile) throws IOException
	{
		// A missing file is not an error yet: it falls back to a resource lookup, which throws
		// only if that is absent too.
		if (!theFile.exists())
		{
			createReaderFromInputStream(theFile);
		}
		// Wenn die Datei vorhanden ist, dann über ZipFile laden
		else
		{
			final File file = new File(theFile.getCanonicalPath());
			createReaderFromZipFile(file);
		}
	}


	private void createReaderFromZipFile(final File theFile) throws IOException
	{
		final FileInputStream fin = new FileInputStream(theFile);
		final GZIPInputStream gzis;
		try
		{
			// GZIPInputStream reads the gzip header in its constructor, so non-gzip input fails
			// here; the file stream is closed before rethrowing so it is not left open.
			gzis = new GZIPInputStream(fin);
		}
		catch (final IOException e)
		{
			fin.close();
			throw e;
		}
		final InputStreamReader streamReader = new InputStreamReader(gzis, "UTF-8"); //$NON-NLS-1$
		_modelFileReader = UtilitiesAccess.getFileReaderFactory().createFileReader(streamReader, theFile);
	}


	private void createReaderFromInputStream(final File theFile) throws IOException
	{
		InputStream resourceAsStream = null;
		GZIPInputStream zis = null;
		String path = theFile.getPath();
		// Trimming lets a path with stray leading or trailing blanks still match a resource name.
		path = path.trim();
		resourceAsStream = UtilitiesAccess.getResourceHandler().getResourceAsStream(path);
		if (resourceAsStream != null)
		{
			try
			{
				zis = new GZIPInputStream(resourceAsStream);
			}
			catch (final IOException e)
			{
				resourceAsStream.close();
				throw e;
			}
			_modelFileReader = UtilitiesAccess.getFileReaderFactory().createFileReader(new InputStreamReader(zis, "UTF-8"), theFile);
		}
		else
			throw new IOException("File not found!"); //$NON-NLS-1$
	}


	public IFileReader getModelReader()
	{
		return _modelFileReader;
	}
}
