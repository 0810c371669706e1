package aquintos.utilities.io;

/**
 * Stand-in for the host's class ZIPUtil.
 */
public class ZIPUtil {
}
