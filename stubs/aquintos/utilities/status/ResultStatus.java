package aquintos.utilities.status;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import vi.status.nodsl.base.IResultStatus;

/**
 * Stand-in for the host's result status: an Eclipse {@link Status} that also carries the result
 * of the operation it reports on (possibly null). The factory methods create statuses with the
 * plug-in id {@link #PLUGIN_ID} and code 0 unless told otherwise.
 */
public class ResultStatus<T> extends Status implements IResultStatus<T> {

  /** The plug-in id of the statuses made by the factory methods. */
  public static final String PLUGIN_ID = "aquintos.utilities";

  private final T _result;

  /**
   * A copy of severity, plug-in id, code, message and exception of the given status, without a
   * result.
   */
  public ResultStatus(IStatus status) {
    this(status, null);
  }

  /**
   * A copy of severity, plug-in id, code, message and exception of the given status, with the
   * given result.
   */
  public ResultStatus(IStatus status, T result) {
    super(status.getSeverity(), status.getPlugin(), status.getCode(), status.getMessage(),
        status.getException());
    _result = result;
  }

  /** A status with an empty message. */
  public ResultStatus(int severity, String pluginId, T result) {
    this(severity, pluginId, "", null, result);
  }

  public ResultStatus(int severity, String pluginId, String message, Throwable exception) {
    this(severity, pluginId, message, exception, null);
  }

  public ResultStatus(int severity, String pluginId, String message, Throwable exception,
      T result) {
    this(severity, pluginId, 0, message, exception, result);
  }

  public ResultStatus(int severity, String pluginId, int code, String message,
      Throwable exception, T result) {
    super(severity, pluginId, code, message, exception);
    _result = result;
  }

  @Override
  public T getResult() {
    return _result;
  }

  public static <T> ResultStatus<T> createOK() {
    return createOK(null);
  }

  public static <T> ResultStatus<T> createOK(T result) {
    return new ResultStatus<>(OK, PLUGIN_ID, "", null, result);
  }

  public static <T> ResultStatus<T> createCancel(String message) {
    return new ResultStatus<>(CANCEL, PLUGIN_ID, message, null);
  }

  public static <T> ResultStatus<T> createWarning(String message) {
    return new ResultStatus<>(WARNING, PLUGIN_ID, message, null);
  }

  public static <T> ResultStatus<T> createError(String message) {
    return new ResultStatus<>(ERROR, PLUGIN_ID, message, null);
  }

  /** An error whose message is the exception's message. */
  public static <T> ResultStatus<T> createError(Throwable exception) {
    return new ResultStatus<>(ERROR, PLUGIN_ID, exception.getLocalizedMessage(), exception);
  }

  public static <T> ResultStatus<T> createError(String message, Throwable exception) {
    return new ResultStatus<>(ERROR, PLUGIN_ID, message, exception);
  }

  public static <T> ResultStatus<T> createError(T result, String message) {
    return new ResultStatus<>(ERROR, PLUGIN_ID, message, null, result);
  }

  public static <T> ResultStatus<T> createError(T result, String message, Throwable exception) {
    return new ResultStatus<>(ERROR, PLUGIN_ID, message, exception, result);
  }

  /** An error with the given status code. */
  public static <T> ResultStatus<T> createError(String message, T result, int code) {
    return new ResultStatus<>(ERROR, PLUGIN_ID, code, message, null, result);
  }

  /** An error with the given plug-in id, code and exception. */
  public static <T> ResultStatus<T> createError(String message, String pluginId, int code,
      Throwable exception, T result) {
    return new ResultStatus<>(ERROR, pluginId, code, message, exception, result);
  }

  public static <T> ResultStatus<T> createErrorWithResult(String message, T result) {
    return new ResultStatus<>(ERROR, PLUGIN_ID, message, null, result);
  }

  /** See {@link #ResultStatus(IStatus)}. */
  public static <T> ResultStatus<T> createResultStatus(IStatus status) {
    return new ResultStatus<>(status);
  }

  /** See {@link #ResultStatus(IStatus, Object)}. */
  public static <T> ResultStatus<T> createResultStatus(IStatus status, T result) {
    return new ResultStatus<>(status, result);
  }
}
