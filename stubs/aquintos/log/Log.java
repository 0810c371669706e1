package aquintos.log;

/**
 * Stand-in for the host's log: writes each entry to standard error.
 */
public final class Log {

  private Log() {
  }

  public static void warning(String message) {
    System.err.println("WARNING: " + message);
  }

  public static void logException(String message, Throwable throwable) {
    System.err.println("ERROR: " + message);
    if (throwable != null) {
      throwable.printStackTrace();
    }
  }
}
