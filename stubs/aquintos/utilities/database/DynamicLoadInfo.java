package aquintos.utilities.database;

/**
 * Stand-in for the host's class DynamicLoadInfo.
 */
public class DynamicLoadInfo {
}
