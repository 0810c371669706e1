package aquintos.utilities.service;

/**
 * Stand-in for the host's short-termed service use: holds one service for the span of a
 * try-with-resources block and releases it on {@link #close()}.
 */
public interface IShortTermedServiceUse<T> extends AutoCloseable {

  T getService();

  @Override
  void close();
}
