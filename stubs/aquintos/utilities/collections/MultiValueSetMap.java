package aquintos.utilities.collections;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's multi-value set map: each key has a set of values (in the order they
 * were added), so a value is held once per key.
 */
public class MultiValueSetMap<K, V> extends AbstractMultiValueMap<K, V, Set<V>> {

  public MultiValueSetMap() {
  }

  MultiValueSetMap(Map<K, Set<V>> map) {
    super(map);
  }

  @Override
  protected Set<V> createCollection() {
    return new LinkedHashSet<>();
  }

  @Override
  protected Set<V> emptyCollection() {
    return Collections.emptySet();
  }
}
