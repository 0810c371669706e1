package aquintos.utilities.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

import aquintos.utilities.Pair;
import aquintos.utilities.status.ResultStatus;

/**
 * Stand-in for the host's zip helpers for large (zip64) archives; java.util.zip handles zip64
 * itself. Entry names use "/" as separator.
 */
public final class Zip64Util {

  private Zip64Util() {
  }

  /**
   * Stores each file of the environment under its entry name, leaving out the entries to ignore.
   */
  public static void zipEntries(ZipOutputStream zipStream, ZipEnvirnoment environment,
      IProgressMonitor monitor) throws IOException {
    for (Map.Entry<String, File> entry : environment.getZipEntries().entrySet()) {
      ZIPUtil.checkCanceled(monitor);
      if (environment.getEntriesToIgnore().contains(entry.getKey())) {
        continue;
      }
      try (InputStream in = new BufferedInputStream(new FileInputStream(entry.getValue()))) {
        addEntry(zipStream, entry.getKey(), entry.getValue(), in);
      }
      if (monitor != null) {
        monitor.worked(1);
      }
    }
  }

  /** See {@link ZIPUtil#unzipEntries(ZipFile, UnzipEnvironment, IProgressMonitor)}. */
  public static ResultStatus<List<Pair<File, Throwable>>> unzipEntries(ZipFile zipFile,
      UnzipEnvironment environment, IProgressMonitor monitor) throws IOException {
    return ZIPUtil.unzipEntries(zipFile, environment, monitor);
  }

  /**
   * Adds a file, or all files below a folder, to the zip. An entry is named by the file's
   * absolute path without its first {@code lengthOfPathToParent} characters ("\" becomes "/"),
   * below the root folder if one is given. Entries whose names are to be ignored are left out,
   * inside folders also files whose plain names are.
   *
   * @param rootFolder the folder in the zip to put the entries in, or null
   * @param entriesToIgnore entry and file names to leave out, or null
   * @param monitor a progress monitor, or null
   * @throws IOException if a file cannot be read or the zip cannot be written
   */
  public static void addFileRecursively(ZipOutputStream zipStream, String rootFolder, File file,
      int lengthOfPathToParent, Collection<?> entriesToIgnore, IProgressMonitor monitor)
      throws IOException {
    addFileRecursively(zipStream, rootFolder, file, lengthOfPathToParent, entriesToIgnore,
        monitor, null, null);
  }

  /**
   * As {@link #addFileRecursively(ZipOutputStream, String, File, int, Collection,
   * IProgressMonitor)}; a file that cannot be read is added to the error files (if given) with its
   * cause instead of failing.
   *
   * @param errorFiles receives the files that could not be added, or null to fail instead
   * @param addedEntryNames receives the names of the entries added, or null
   * @throws IOException if the zip cannot be written (or a file cannot be read and no error files
   *         are given)
   */
  public static void addFileRecursively(ZipOutputStream zipStream, String rootFolder, File file,
      int lengthOfPathToParent, Collection<?> entriesToIgnore, IProgressMonitor monitor,
      List<Pair<File, Throwable>> errorFiles, Collection<String> addedEntryNames)
      throws IOException {
    ZIPUtil.checkCanceled(monitor);
    if (file.isFile()) {
      String entryName =
          file.getAbsolutePath().substring(lengthOfPathToParent).replace('\\', '/');
      if (rootFolder != null) {
        entryName = rootFolder + "/" + entryName;
      }
      if (entriesToIgnore != null && entriesToIgnore.contains(entryName)) {
        return;
      }
      InputStream in;
      try {
        in = new BufferedInputStream(new FileInputStream(file));
      } catch (IOException e) {
        if (errorFiles == null) {
          throw e;
        }
        errorFiles.add(new Pair<>(file, e));
        return;
      }
      try (InputStream input = in) {
        addEntry(zipStream, entryName, file, input);
      }
      if (addedEntryNames != null) {
        addedEntryNames.add(entryName);
      }
      if (monitor != null) {
        monitor.worked(1);
      }
    } else if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children == null) {
        IOException e = new IOException("Cannot list folder " + file);
        if (errorFiles == null) {
          throw e;
        }
        errorFiles.add(new Pair<>(file, e));
        return;
      }
      for (File child : children) {
        if (entriesToIgnore != null && entriesToIgnore.contains(child.getName())) {
          continue;
        }
        addFileRecursively(zipStream, rootFolder, child, lengthOfPathToParent, entriesToIgnore,
            monitor, errorFiles, addedEntryNames);
      }
    }
  }

  /**
   * Removes the entries with the given names from the zip file (by writing the other entries to
   * a new file that replaces it).
   *
   * @throws UncheckedIOException if the zip file cannot be rewritten
   */
  public static void deleteEntry(File zipFile, Collection<String> entryNames) {
    Set<String> toDelete = new HashSet<>(entryNames);
    File parent = zipFile.getAbsoluteFile().getParentFile();
    try {
      File temp = File.createTempFile(zipFile.getName(), ".tmp", parent);
      try {
        try (ZipFile source = new ZipFile(zipFile);
            ZipOutputStream out =
                new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
          for (Enumeration<? extends ZipEntry> entries = source.entries();
              entries.hasMoreElements();) {
            ZipEntry entry = entries.nextElement();
            if (toDelete.contains(entry.getName())) {
              continue;
            }
            ZipEntry copy = new ZipEntry(entry.getName());
            copy.setTime(entry.getTime());
            copy.setComment(entry.getComment());
            copy.setExtra(entry.getExtra());
            out.putNextEntry(copy);
            try (InputStream in = source.getInputStream(entry)) {
              IOUtils.copy(in, out);
            }
            out.closeEntry();
          }
        }
        Files.move(temp.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } finally {
        Files.deleteIfExists(temp.toPath());
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot delete entries " + entryNames + " from " + zipFile, e);
    }
  }

  private static void addEntry(ZipOutputStream zipStream, String entryName, File file,
      InputStream in) throws IOException {
    ZipEntry entry = new ZipEntry(entryName);
    entry.setTime(file.lastModified());
    zipStream.putNextEntry(entry);
    IOUtils.copy(in, zipStream);
    zipStream.closeEntry();
  }
}
