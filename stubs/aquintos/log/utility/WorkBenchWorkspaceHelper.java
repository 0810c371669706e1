package aquintos.log.utility;

/**
 * Stand-in for the host's class WorkBenchWorkspaceHelper.
 */
public class WorkBenchWorkspaceHelper {
}
