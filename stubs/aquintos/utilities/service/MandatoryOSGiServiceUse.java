package aquintos.utilities.service;

/**
 * Stand-in for the host's class MandatoryOSGiServiceUse.
 */
public class MandatoryOSGiServiceUse<T> {
}
