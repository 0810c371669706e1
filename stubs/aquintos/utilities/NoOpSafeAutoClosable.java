package aquintos.utilities;

/**
 * Stand-in for the host's auto-closeable that does nothing on close.
 */
public class NoOpSafeAutoClosable implements ISafeAutoCloseable {

  @Override
  public void close() {
    // nothing to release
  }
}
