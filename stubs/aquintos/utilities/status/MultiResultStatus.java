package aquintos.utilities.status;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

import vi.status.nodsl.base.IResultStatus;

/**
 * Stand-in for the host's multi result status: an Eclipse {@link MultiStatus} (whose severity is
 * the worst of its own and its children's) that also carries a result.
 */
public class MultiResultStatus<T> extends MultiStatus implements IResultStatus<T> {

  private final T _result;

  public MultiResultStatus(String pluginId, int code, String message, Throwable exception,
      T result) {
    super(pluginId, code, message, exception);
    _result = result;
  }

  @Override
  public T getResult() {
    return _result;
  }

  /** An OK status with the given message and result. */
  public static <T> MultiResultStatus<T> create(String message, T result) {
    return new MultiResultStatus<>(ResultStatus.PLUGIN_ID, OK, message, null, result);
  }

  /** A status holding the given one as its child, so it has that severity. */
  public static <T> MultiResultStatus<T> create(IStatus status, T result) {
    MultiResultStatus<T> multiStatus =
        new MultiResultStatus<>(status.getPlugin(), status.getCode(), status.getMessage(),
            status.getException(), result);
    multiStatus.add(status);
    return multiStatus;
  }

  public static <T> MultiResultStatus<T> createError(T result, String message,
      Throwable exception) {
    MultiResultStatus<T> multiStatus =
        new MultiResultStatus<>(ResultStatus.PLUGIN_ID, OK, message, exception, result);
    multiStatus.setSeverity(ERROR);
    return multiStatus;
  }
}
