package aquintos.log.progress;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stand-in for the host's child progress monitor: the share of a parent task given to one step.
 */
public interface IChildProgressMonitor extends IProgressMonitor, AutoCloseable {

  /** Ends the step: reports the rest of its share as done. */
  @Override
  void close();
}
