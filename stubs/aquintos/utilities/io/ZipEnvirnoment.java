package aquintos.utilities.io;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's description of what to zip: entry names with the files to store under
 * them, and entry names to leave out.
 */
public final class ZipEnvirnoment {

  private final Map<String, File> _zipEntries = new LinkedHashMap<>();

  private final Set<String> _entriesToIgnore = new LinkedHashSet<>();

  private ZipEnvirnoment() {
  }

  public static ZipEnvirnoment create() {
    return new ZipEnvirnoment();
  }

  /** @param entryNamesToFiles entry names mapped to the files stored under them */
  public ZipEnvirnoment addZipEntries(Map<String, File> entryNamesToFiles) {
    _zipEntries.putAll(entryNamesToFiles);
    return this;
  }

  /** @param entryNames entry names that are not stored; null adds none */
  public ZipEnvirnoment addEntriesToIgnore(Collection<String> entryNames) {
    if (entryNames != null) {
      _entriesToIgnore.addAll(entryNames);
    }
    return this;
  }

  public Map<String, File> getZipEntries() {
    return Collections.unmodifiableMap(_zipEntries);
  }

  public Set<String> getEntriesToIgnore() {
    return Collections.unmodifiableSet(_entriesToIgnore);
  }
}
