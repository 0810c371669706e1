package aquintos.utilities.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host's generifier: turns raw collections into typed lists.
 */
public final class Generifier {

  private Generifier() {
  }

  /**
   * @return a new list of the elements, each cast to the given type
   * @throws ClassCastException for an element of another type
   */
  public static <T> List<T> cast(Class<T> type, Collection<?> collection) {
    List<T> result = new ArrayList<>(collection.size());
    for (Object element : collection) {
      result.add(type.cast(element));
    }
    return result;
  }

  /**
   * @return a new list of the elements, taken to be of the requested type without a check
   */
  @SuppressWarnings("unchecked")
  public static <T> List<T> cast(Collection<?> collection) {
    return new ArrayList<>((Collection<T>) collection);
  }
}
