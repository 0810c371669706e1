package aquintos.utilities.service;

/**
 * Stand-in for the host's class OptionalOSGiServiceUse.
 */
public class OptionalOSGiServiceUse {
}
