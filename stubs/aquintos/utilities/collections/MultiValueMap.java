package aquintos.utilities.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Stand-in for the host's multi-value map: each key has a list of values in the order they were
 * added; a value already held for the key is not added again.
 */
public class MultiValueMap<K, V> extends AbstractMultiValueMap<K, V, Collection<V>> {

  @Override
  public boolean put(K key, V value) {
    if (get(key).contains(value)) {
      return false;
    }
    return super.put(key, value);
  }

  @Override
  protected Collection<V> createCollection() {
    return new ArrayList<>();
  }

  @Override
  protected Collection<V> emptyCollection() {
    return Collections.emptyList();
  }
}
