package aquintos.log.progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Stand-in for the host's child monitor manager: splits the work of a parent monitor among child
 * monitors, each of which takes the share of work it is created with.
 */
public class ChildProgressMonitorManager implements IChildProgressMonitorManager {

  private final SubMonitor _monitor;

  /**
   * @param totalWork the parent task's total work, in the unit of the children's shares
   */
  public ChildProgressMonitorManager(IProgressMonitor monitor, int totalWork, String taskName) {
    _monitor = SubMonitor.convert(monitor, taskName, totalWork);
  }

  @Override
  public IChildProgressMonitor getNextChildProgressmonitor(String subTaskName, int work) {
    SubMonitor child = _monitor.newChild(work);
    child.subTask(subTaskName);
    return new ChildProgressMonitor(child);
  }

  @Override
  public void checkCanceled() {
    if (_monitor.isCanceled()) {
      throw new OperationCanceledException();
    }
  }

  /** A child monitor over its share of the parent. */
  private static final class ChildProgressMonitor extends ProgressMonitorWrapper
      implements IChildProgressMonitor {

    ChildProgressMonitor(IProgressMonitor monitor) {
      super(monitor);
    }

    @Override
    public void close() {
      done();
    }
  }
}
