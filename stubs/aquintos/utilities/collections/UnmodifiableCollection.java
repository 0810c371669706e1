/*
 * A read-only view whose size, membership and iteration follow later changes to the wrapped
 * collection.
 */
package aquintos.utilities.collections;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Stand-in for the host's unmodifiable collection: a read-only view of another collection.
 */
public class UnmodifiableCollection<T> extends AbstractCollection<T> {

  private final Collection<? extends T> _collection;

  public UnmodifiableCollection(Collection<? extends T> collection) {
    _collection = collection;
  }

  @Override
  public Iterator<T> iterator() {
    return Collections.<T>unmodifiableCollection(_collection).iterator();
  }

  @Override
  public int size() {
    return _collection.size();
  }

  @Override
  public boolean contains(Object o) {
    return _collection.contains(o);
  }
}
