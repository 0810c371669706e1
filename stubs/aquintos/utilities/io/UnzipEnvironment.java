package aquintos.utilities.io;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's description of what to unzip: entry names with the paths of the files
 * each is written to.
 */
public final class UnzipEnvironment {

  private final Map<String, Set<String>> _zipEntries = new LinkedHashMap<>();

  private UnzipEnvironment() {
  }

  public static UnzipEnvironment create() {
    return new UnzipEnvironment();
  }

  /** @param entryNamesToFilePaths entry names mapped to the paths of the files to write */
  public UnzipEnvironment addZipEntries(Map<String, ? extends Collection<String>> entryNamesToFilePaths) {
    entryNamesToFilePaths.forEach(
        (name, paths) -> _zipEntries.computeIfAbsent(name, n -> new LinkedHashSet<>()).addAll(paths));
    return this;
  }

  public Map<String, Set<String>> getZipEntries() {
    return Collections.unmodifiableMap(_zipEntries);
  }
}
