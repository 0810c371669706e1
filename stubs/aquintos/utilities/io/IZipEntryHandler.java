package aquintos.utilities.io;

import java.io.InputStream;
import java.util.Set;
import java.util.zip.ZipEntry;

/**
 * Stand-in for the host's handler of zip entries of certain kinds while unzipping. The kind
 * (identifier) of an entry is the first segment of its name; the handler gets the entry named
 * without that segment.
 */
public interface IZipEntryHandler {

  /** @return the identifiers of the entries this handler takes */
  Set<String> applicableEntrieIdentifier();

  /**
   * @param inputStream the content of the entry; the handler does not close it
   */
  void handleEntry(ZipEntry zipEntry, InputStream inputStream);
}
