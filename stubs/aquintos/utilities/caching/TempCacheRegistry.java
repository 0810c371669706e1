package aquintos.utilities.caching;

/**
 * Stand-in for the host's class TempCacheRegistry.
 */
public class TempCacheRegistry {
}
