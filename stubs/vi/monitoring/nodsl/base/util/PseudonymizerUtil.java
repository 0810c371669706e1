package vi.monitoring.nodsl.base.util;

/**
 * Stand-in for the host's class PseudonymizerUtil.
 */
public class PseudonymizerUtil {
}
