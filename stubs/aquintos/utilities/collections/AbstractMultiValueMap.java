package aquintos.utilities.collections;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Stand-in for the host's base of the multi-value maps: keeps a collection of type {@code C} per
 * key, in the order the keys were first added. A key is present as long as it has a collection;
 * {@link #get(Object)} of an absent key gives an empty collection that cannot be changed.
 */
public abstract class AbstractMultiValueMap<K, V, C extends Collection<V>>
    implements IMultiValueMap<K, V> {

  private final Map<K, C> _map;

  protected AbstractMultiValueMap() {
    this(new LinkedHashMap<>());
  }

  /**
   * @param map the map that holds the collections (e.g. an empty unmodifiable one)
   */
  protected AbstractMultiValueMap(Map<K, C> map) {
    _map = map;
  }

  /** @return a new, empty collection for the values of one key */
  protected abstract C createCollection();

  /** @return an empty collection that cannot be changed */
  protected abstract C emptyCollection();

  @Override
  public boolean put(K key, V value) {
    return _map.computeIfAbsent(key, k -> createCollection()).add(value);
  }

  @Override
  public C get(K key) {
    C values = _map.get(key);
    return values != null ? values : emptyCollection();
  }

  /**
   * Removes the key with all its values.
   *
   * @return the removed values, an empty collection if the key had none
   */
  public C remove(K key) {
    C values = _map.remove(key);
    return values != null ? values : emptyCollection();
  }

  public boolean containsKey(K key) {
    return _map.containsKey(key);
  }

  public boolean isEmpty() {
    return _map.isEmpty();
  }

  @Override
  public Set<K> keySet() {
    return _map.keySet();
  }

  @Override
  public Stream<V> flattenedValues() {
    return _map.values().stream().flatMap(Collection::stream);
  }

  public Collection<C> values() {
    return _map.values();
  }

  public Set<Map.Entry<K, C>> entrySet() {
    return _map.entrySet();
  }

  @Override
  public String toString() {
    return _map.toString();
  }
}
