package aquintos.utilities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's LRU cache: a map that holds at most its capacity of entries and drops
 * the least recently used entry when a new one would exceed it.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

  private static final long serialVersionUID = 1L;

  /** The capacity of a cache created without one. */
  public static final int DEFAULT_CAPACITY = 1000;

  private int _capacity;

  public LRUCache() {
    this(DEFAULT_CAPACITY);
  }

  public LRUCache(int capacity) {
    super(16, 0.75f, true);
    _capacity = capacity;
  }

  /** Sets the capacity; entries beyond it are dropped as new ones come. */
  public void setCapacity(int capacity) {
    _capacity = capacity;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > _capacity;
  }
}
