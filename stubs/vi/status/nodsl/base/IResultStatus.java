package vi.status.nodsl.base;

import org.eclipse.core.runtime.IStatus;

/**
 * Stand-in for the host's status that also carries the result of the operation it reports on.
 */
public interface IResultStatus<T> extends IStatus {

  /** The result of the operation; may be null, e.g. when the status is not OK. */
  T getResult();
}
