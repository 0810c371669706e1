package aquintos.log.progress;

/**
 * Stand-in for the host's class ChildProgressMonitorManager.
 */
public class ChildProgressMonitorManager {
}
