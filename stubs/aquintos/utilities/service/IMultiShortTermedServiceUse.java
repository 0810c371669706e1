package aquintos.utilities.service;

import java.util.List;

/**
 * Stand-in for the host's short-termed use of all services of one kind: holds them for the span
 * of a try-with-resources block and releases them on {@link #close()}.
 */
public interface IMultiShortTermedServiceUse<T> extends AutoCloseable {

  List<T> getServices();

  @Override
  void close();
}
