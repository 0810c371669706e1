package aquintos.utilities;

/**
 * Stand-in for the host's class UtilitiesAccess.
 */
public class UtilitiesAccess {
}
