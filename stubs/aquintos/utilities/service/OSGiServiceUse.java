package aquintos.utilities.service;

/**
 * Stand-in for the host's type OSGiServiceUse.
 */
public interface OSGiServiceUse<T> {
}
