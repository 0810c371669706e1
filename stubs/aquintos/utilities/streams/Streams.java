package aquintos.utilities.streams;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the host's stream helpers.
 */
public final class Streams {

  private Streams() {
  }

  /**
   * @return the elements that are instances of the type, cast to it
   */
  public static <T> Stream<T> filterCast(Stream<?> stream, Class<T> type) {
    return stream.filter(type::isInstance).map(type::cast);
  }

  /** See {@link #filterCast(Stream, Class)}. */
  public static <T> Stream<T> filterCast(Collection<?> collection, Class<T> type) {
    return filterCast(collection.stream(), type);
  }

  /** See {@link #filterCast(Stream, Class)}. */
  public static <T> List<T> filterCastToList(Collection<?> collection, Class<T> type) {
    return filterCast(collection, type).collect(Collectors.toList());
  }

  /**
   * @return the start, the next of it, the next of that ... up to (without) the first null
   */
  public static <T> Stream<T> pathStream(T start, UnaryOperator<T> next) {
    return Stream.iterate(start, Objects::nonNull, next);
  }
}
