package aquintos.utilities.concurrent;

/**
 * Stand-in for the host's class ThreadUtils.
 */
public class ThreadUtils {
}
