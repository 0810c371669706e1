package aquintos.utilities.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host's collection converter: maps each element of a collection to its
 * identifier.
 */
public class CollectionConverter<T, I> {

  private final Collection<T> _collection;

  private final IIdentifierProvider<T, I> _identifierProvider;

  public CollectionConverter(Collection<T> collection, IIdentifierProvider<T, I> identifierProvider) {
    _collection = collection;
    _identifierProvider = identifierProvider;
  }

  /**
   * @return the identifiers of the elements, in the collection's order
   */
  public Collection<I> convert() {
    List<I> result = new ArrayList<>(_collection.size());
    for (T element : _collection) {
      result.add(_identifierProvider.getIdentifier(element));
    }
    return result;
  }
}
