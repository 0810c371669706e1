package aquintos.utilities.io;

/**
 * Stand-in for the host's class Zip64Util.
 */
public class Zip64Util {
}
