package aquintos.utilities.caching;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's registry of temporary caches: other parts of the tool register caches
 * under a name for the span of an operation, and code deep in the operation looks them up. Nothing
 * registers one here, so lookups find none.
 */
public final class TempCacheRegistry {

  private static final TempCacheRegistry INSTANCE = new TempCacheRegistry();

  private final Map<String, Object> _caches = new ConcurrentHashMap<>();

  private TempCacheRegistry() {
  }

  public static TempCacheRegistry getInstance() {
    return INSTANCE;
  }

  /**
   * @return the cache registered under the name, null if none is
   */
  public Object getCache(String name) {
    return _caches.get(name);
  }
}
