package vi.info.service;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Stand-in for the host's access point to the information view services. Here it looks the
 * services up in the OSGi service registry; it gives null where none is registered (or outside a
 * running framework).
 */
public class MDFInfoServiceFactory {

  private MDFInfoServiceFactory() {
  }

  /** The information view service, or null. */
  public static IMDFInfoService getInfoService() {
    return getService(IMDFInfoService.class);
  }

  /** The factory of the information view model, or null. */
  public static IMDFInfoModelFactory getInfoModelFactory() {
    return getService(IMDFInfoModelFactory.class);
  }

  private static <S> S getService(Class<S> serviceClass) {
    Bundle bundle = FrameworkUtil.getBundle(MDFInfoServiceFactory.class);
    BundleContext context = bundle == null ? null : bundle.getBundleContext();
    if (context == null) {
      return null;
    }
    ServiceReference<S> reference = context.getServiceReference(serviceClass);
    return reference == null ? null : context.getService(reference);
  }
}
