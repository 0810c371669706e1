package aquintos.log;

import java.io.PrintStream;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IStatus;

/**
 * Stand-in for the host's log: writes each entry to standard error. Messages with parameters are
 * formatted with {@link MessageFormat} ({0}, {1} ...); messages without are written as they are.
 * Trace entries are written only when the system property {@code aquintos.log.trace} is true.
 */
public final class Log {

  private static final PrintStream ORIGINAL_SYSTEM_OUT = System.out;

  private Log() {
  }

  public static void warning(String message, Object... params) {
    write("WARNING", message, params);
  }

  public static void errorMessage(String message, Object... params) {
    write("ERROR", message, params);
  }

  public static void printInfoText(String message, Object... params) {
    write("INFO", message, params);
  }

  public static void logInfoText(String message, Object... params) {
    write("INFO", message, params);
  }

  public static void trace(String message, Object... params) {
    if (Boolean.getBoolean("aquintos.log.trace")) {
      write("TRACE", message, params);
    }
  }

  public static void logException(String message, Throwable throwable, Object... params) {
    write("ERROR", message, params);
    if (throwable != null) {
      throwable.printStackTrace();
    }
  }

  /** Logs an exception that the user is not told about; here the same as logException. */
  public static void logExceptionSilent(String message, Throwable throwable) {
    logException(message, throwable);
  }

  /**
   * Writes the status, its exception and its children, with a level after its severity.
   */
  public static void log(IStatus status) {
    String level;
    switch (status.getSeverity()) {
      case IStatus.ERROR:
        level = "ERROR";
        break;
      case IStatus.WARNING:
        level = "WARNING";
        break;
      case IStatus.CANCEL:
        level = "CANCEL";
        break;
      default:
        level = "INFO";
    }
    System.err.println(level + ": " + status.getMessage() + " (" + status.getPlugin() + ", code "
        + status.getCode() + ")");
    if (status.getException() != null) {
      status.getException().printStackTrace();
    }
    for (IStatus child : status.getChildren()) {
      log(child);
    }
  }

  /**
   * @return the standard output as it was when this class was loaded
   */
  public static PrintStream getOriginalSystemOut() {
    return ORIGINAL_SYSTEM_OUT;
  }

  private static void write(String level, String message, Object[] params) {
    String text = message;
    if (message != null && params != null && params.length > 0) {
      text = MessageFormat.format(message, params);
    }
    System.err.println(level + ": " + text);
  }
}
