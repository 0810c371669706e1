package aquintos.utilities.fileaccess;

/**
 * Stand-in for the host's class FileUtil.
 */
public class FileUtil {
}
