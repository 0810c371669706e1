package aquintos.utilities.service;

/**
 * Stand-in for the host's use of a service that may be missing: {@link #getService()} is null
 * when no such OSGi service is registered.
 */
public class OptionalOSGiServiceUse<T> extends OSGiServiceUse<T> {

  /**
   * @param bundleClass a class of the bundle whose context looks the service up
   */
  public OptionalOSGiServiceUse(Class<?> bundleClass, Class<T> serviceClass) {
    super(getBundleContext(bundleClass), serviceClass, null);
  }
}
