package aquintos.utilities.string;

/**
 * Stand-in for the host's class StringUtil.
 */
public class StringUtil {
}
