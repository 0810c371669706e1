package aquintos.utilities;

/**
 * Stand-in for the host's class Convert.
 */
public class Convert {
}
