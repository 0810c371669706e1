package aquintos.utilities.io;

/**
 * Stand-in for the host's class StreamHelper.
 */
public class StreamHelper {
}
