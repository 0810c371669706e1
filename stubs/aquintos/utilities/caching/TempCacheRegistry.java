package aquintos.utilities.caching;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's registry of temporary caches: caches are registered under a name for
 * the span of an operation, and code deep in the operation looks them up.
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

  public void registerCache(String name, Object cache) {
    _caches.put(name, cache);
  }

  public void unregisterCache(String name) {
    _caches.remove(name);
  }
}
