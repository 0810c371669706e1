package aquintos.utilities.io;

/**
 * Stand-in for the host's class ZipEnvirnoment.
 */
public class ZipEnvirnoment {
}
