package aquintos.utilities.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the host's multi-value map with non-unique values: each key has a list of values in
 * the order they were added, and the same value may occur more than once.
 */
public class NonUniqueValueMultiValueMap<K, V> extends AbstractMultiValueMap<K, V, List<V>> {

  @Override
  protected List<V> createCollection() {
    return new ArrayList<>();
  }

  @Override
  protected List<V> emptyCollection() {
    return Collections.emptyList();
  }
}
