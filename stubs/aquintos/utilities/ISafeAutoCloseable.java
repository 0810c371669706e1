package aquintos.utilities;

/**
 * Stand-in for the host's auto-closeable whose close throws no checked exception.
 */
public interface ISafeAutoCloseable extends AutoCloseable {

  /** Does nothing on close. */
  ISafeAutoCloseable NOOP = new NoOpSafeAutoClosable();

  @Override
  void close();
}
