package aquintos.log.progress;

import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Stand-in for the host's manager of the child monitors of one task.
 */
public interface IChildProgressMonitorManager {

  /**
   * @param subTaskName the name shown for the step
   * @param work the share of the parent task's work the step takes
   */
  IChildProgressMonitor getNextChildProgressmonitor(String subTaskName, int work);

  /**
   * @throws OperationCanceledException if the task was canceled
   */
  void checkCanceled();
}
