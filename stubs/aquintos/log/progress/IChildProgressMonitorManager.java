package aquintos.log.progress;

/**
 * Stand-in for the host's type IChildProgressMonitorManager.
 */
public interface IChildProgressMonitorManager {
}
