package aquintos.utilities.io;

/**
 * Stand-in for the host's class UnzipEnvironment.
 */
public class UnzipEnvironment {
}
