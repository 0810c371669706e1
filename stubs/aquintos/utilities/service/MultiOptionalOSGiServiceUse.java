package aquintos.utilities.service;

/**
 * Stand-in for the host's class MultiOptionalOSGiServiceUse.
 */
public class MultiOptionalOSGiServiceUse<T> {
}
