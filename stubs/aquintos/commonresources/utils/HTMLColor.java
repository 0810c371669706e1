package aquintos.commonresources.utils;

/**
 * Stand-in for the host's class HTMLColor.
 */
public class HTMLColor {
}
