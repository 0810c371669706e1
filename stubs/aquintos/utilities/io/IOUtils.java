package aquintos.utilities.io;

/**
 * Stand-in for the host's class IOUtils.
 */
public class IOUtils {
}
