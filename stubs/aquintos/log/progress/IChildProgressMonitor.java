package aquintos.log.progress;

/**
 * Stand-in for the host's type IChildProgressMonitor.
 */
public interface IChildProgressMonitor {
}
