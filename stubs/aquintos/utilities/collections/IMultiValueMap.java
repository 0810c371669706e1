package aquintos.utilities.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Stand-in for the host's multi-value map: a map from each key to a collection of values.
 */
public interface IMultiValueMap<K, V> {

  /**
   * Adds the value to the values of the key.
   *
   * @return true if the values of the key changed
   */
  boolean put(K key, V value);

  /**
   * @return the values of the key, an empty collection if it has none
   */
  Collection<V> get(K key);

  Set<K> keySet();

  /**
   * @return all values of all keys as one stream
   */
  Stream<V> flattenedValues();

  /**
   * @return an empty map that cannot be changed
   */
  static <K, V> IMultiValueMap<K, V> empty() {
    return new MultiValueSetMap<>(Collections.emptyMap());
  }
}
