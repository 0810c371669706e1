package aquintos.utilities.service;

import java.util.Collection;
import java.util.Collections;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Stand-in for the host's OSGi service use: gets the highest ranked OSGi service of a kind from a
 * bundle context when created and ungets it on {@link #close()}. The bundle context is given or
 * is the one of the bundle that loaded a given class.
 */
public abstract class OSGiServiceUse<T> implements IShortTermedServiceUse<T> {

  private final BundleContext _context;

  private final ServiceReference<T> _reference;

  private T _service;

  /**
   * @param filter an OSGi filter the service properties must match, or null
   */
  protected OSGiServiceUse(BundleContext context, Class<T> serviceClass, String filter) {
    _context = context;
    _reference = context != null ? findReference(context, serviceClass, filter) : null;
    _service = _reference != null ? context.getService(_reference) : null;
  }

  /**
   * @return the context of the bundle that loaded the class, or null outside a running bundle
   */
  protected static BundleContext getBundleContext(Class<?> bundleClass) {
    Bundle bundle = FrameworkUtil.getBundle(bundleClass);
    return bundle != null ? bundle.getBundleContext() : null;
  }

  private static <T> ServiceReference<T> findReference(BundleContext context,
      Class<T> serviceClass, String filter) {
    Collection<ServiceReference<T>> references;
    try {
      references = context.getServiceReferences(serviceClass, filter);
    } catch (InvalidSyntaxException e) {
      throw new IllegalArgumentException("Invalid service filter: " + filter, e);
    }
    // ServiceReference orders by ranking, then by registration, so the maximum is the one that
    // BundleContext.getServiceReference would choose.
    return references.isEmpty() ? null : Collections.max(references);
  }

  /**
   * @return the service, null if none was found
   */
  @Override
  public T getService() {
    return _service;
  }

  @Override
  public void close() {
    if (_service != null) {
      _service = null;
      _context.ungetService(_reference);
    }
  }
}
