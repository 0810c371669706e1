package aquintos.utilities.service;

import org.osgi.framework.BundleContext;

/**
 * Stand-in for the host's use of a service that must be there: creating it throws an
 * {@link IllegalStateException} when no such OSGi service is registered.
 */
public class MandatoryOSGiServiceUse<T> extends OSGiServiceUse<T> {

  /**
   * @param bundleClass a class of the bundle whose context looks the service up
   */
  public MandatoryOSGiServiceUse(Class<?> bundleClass, Class<T> serviceClass) {
    this(bundleClass, serviceClass, null);
  }

  /**
   * @param filter an OSGi filter the service properties must match, or null
   */
  public MandatoryOSGiServiceUse(Class<?> bundleClass, Class<T> serviceClass, String filter) {
    this(getBundleContext(bundleClass), serviceClass, filter);
  }

  public MandatoryOSGiServiceUse(BundleContext context, Class<T> serviceClass) {
    this(context, serviceClass, null);
  }

  private MandatoryOSGiServiceUse(BundleContext context, Class<T> serviceClass, String filter) {
    super(context, serviceClass, filter);
    if (getService() == null) {
      throw new IllegalStateException("Mandatory OSGi service not available: "
          + serviceClass.getName() + (filter != null ? " " + filter : ""));
    }
  }
}
