package aquintos.utilities.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;

import aquintos.utilities.Pair;
import aquintos.utilities.status.ResultStatus;

/**
 * Stand-in for the host's zip helpers. Unzipping collects the files that could not be written,
 * each with its cause, as the result of the returned status (a warning if there are any).
 */
public final class ZIPUtil {

  private static final int LOCAL_FILE_HEADER = 0x04034B50;

  private static final int END_OF_CENTRAL_DIRECTORY = 0x06054B50;

  private ZIPUtil() {
  }

  /**
   * @return whether the file starts like a zip archive
   * @throws IOException if the file cannot be read
   */
  public static boolean isZipArchive(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      return hasZipSignature(in);
    }
  }

  /**
   * @return whether the content at the URL starts like a zip archive
   * @throws IOException if the content cannot be read
   */
  public static boolean isZipArchive(URL url) throws IOException {
    try (InputStream in = url.openStream()) {
      return hasZipSignature(in);
    }
  }

  private static boolean hasZipSignature(InputStream in) throws IOException {
    byte[] header = in.readNBytes(4);
    if (header.length < 4) {
      return false;
    }
    int signature = (header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16
        | (header[3] & 0xFF) << 24;
    return signature == LOCAL_FILE_HEADER || signature == END_OF_CENTRAL_DIRECTORY;
  }

  /**
   * Writes each entry of the environment that the archive holds to each of its file paths
   * (creating parent folders, replacing existing files). The archive is not closed.
   */
  public static ResultStatus<List<Pair<File, Throwable>>> unzipEntries(ZipFile zipFile,
      UnzipEnvironment environment, IProgressMonitor monitor) throws IOException {
    List<Pair<File, Throwable>> errors = new ArrayList<>();
    for (Map.Entry<String, Set<String>> entry : environment.getZipEntries().entrySet()) {
      checkCanceled(monitor);
      ZipEntry zipEntry = zipFile.getEntry(entry.getKey());
      if (zipEntry == null || zipEntry.isDirectory()) {
        continue;
      }
      for (String path : entry.getValue()) {
        File file = new File(path);
        try (InputStream in = zipFile.getInputStream(zipEntry)) {
          writeFile(in, file, zipEntry, true, false);
        } catch (IOException e) {
          errors.add(new Pair<>(file, e));
        }
      }
      if (monitor != null) {
        monitor.worked(1);
      }
    }
    return result(errors);
  }

  /**
   * Unzips a zip stream entry by entry. The identifier of an entry is the first segment of its
   * name. Entries of an ignored identifier are skipped; entries of an identifier the handler takes
   * go to the handler, named without the identifier; all others are written below the target
   * folder under their name (an entry leading outside it is an error).
   *
   * @param entriesToUnzip the names of the entries to unzip; empty for all
   * @param ignoredEntryIdentifiers identifiers of entries to skip
   * @param overwriteExisting whether existing files are replaced (else kept)
   * @param preserveLastModified whether written files get the time of their entry
   * @param handler the handler of entries of its identifiers, or null
   */
  public static ResultStatus<List<Pair<File, Throwable>>> unzipEntries(ZipInputStream zipStream,
      Set<String> entriesToUnzip, Set<String> ignoredEntryIdentifiers, File targetDirectory,
      boolean overwriteExisting, boolean preserveLastModified, IZipEntryHandler handler,
      IProgressMonitor monitor) throws IOException {
    List<Pair<File, Throwable>> errors = new ArrayList<>();
    Path target = targetDirectory.toPath().toAbsolutePath().normalize();
    ZipEntry zipEntry;
    while ((zipEntry = zipStream.getNextEntry()) != null) {
      checkCanceled(monitor);
      String name = zipEntry.getName();
      if (!entriesToUnzip.isEmpty() && !entriesToUnzip.contains(name)) {
        continue;
      }
      int slash = name.indexOf('/');
      String identifier = slash >= 0 ? name.substring(0, slash) : name;
      if (ignoredEntryIdentifiers.contains(identifier)) {
        continue;
      }
      if (handler != null && slash >= 0
          && handler.applicableEntrieIdentifier().contains(identifier)) {
        if (!zipEntry.isDirectory()) {
          handler.handleEntry(new ZipEntry(name.substring(slash + 1)), new UnclosableStream(zipStream));
        }
        continue;
      }
      Path path = target.resolve(name).normalize();
      File file = path.toFile();
      if (!path.startsWith(target)) {
        errors.add(new Pair<>(file, new IOException("Zip entry " + name + " leads outside "
            + targetDirectory)));
        continue;
      }
      try {
        if (zipEntry.isDirectory()) {
          Files.createDirectories(path);
        } else {
          writeFile(new UnclosableStream(zipStream), file, zipEntry, overwriteExisting,
              preserveLastModified);
        }
      } catch (IOException e) {
        errors.add(new Pair<>(file, e));
      }
      if (monitor != null) {
        monitor.worked(1);
      }
    }
    return result(errors);
  }

  private static void writeFile(InputStream in, File file, ZipEntry zipEntry, boolean overwrite,
      boolean preserveLastModified) throws IOException {
    if (file.exists() && !overwrite) {
      return;
    }
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) {
      Files.createDirectories(parent.toPath());
    }
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
      IOUtils.copy(new BufferedInputStream(in), out);
    }
    if (preserveLastModified && zipEntry.getTime() >= 0) {
      file.setLastModified(zipEntry.getTime());
    }
  }

  private static ResultStatus<List<Pair<File, Throwable>>> result(
      List<Pair<File, Throwable>> errors) {
    if (errors.isEmpty()) {
      return ResultStatus.createOK(errors);
    }
    return new ResultStatus<>(IStatus.WARNING, ResultStatus.PLUGIN_ID,
        errors.size() + " file(s) could not be unzipped", errors.get(0).getValue2(), errors);
  }

  static void checkCanceled(IProgressMonitor monitor) {
    if (monitor != null && monitor.isCanceled()) {
      throw new OperationCanceledException();
    }
  }

  /** Reads the current entry of a zip stream; closing it leaves the zip stream open. */
  private static final class UnclosableStream extends InputStream {

    private final InputStream _in;

    UnclosableStream(InputStream in) {
      _in = in;
    }

    @Override
    public int read() throws IOException {
      return _in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      return _in.read(b, off, len);
    }

    @Override
    public void close() {
      // the zip stream stays open for the next entry
    }
  }
}
