package aquintos.utilities.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Stand-in for the host's use of all OSGi services of a kind, possibly none: gets them when
 * created (highest ranked first) and ungets them on {@link #close()}.
 */
public class MultiOptionalOSGiServiceUse<T> implements IMultiShortTermedServiceUse<T> {

  private final BundleContext _context;

  private final Map<ServiceReference<T>, T> _services = new LinkedHashMap<>();

  /**
   * @param bundleClass a class of the bundle whose context looks the services up
   */
  public MultiOptionalOSGiServiceUse(Class<?> bundleClass, Class<T> serviceClass) {
    this(OSGiServiceUse.getBundleContext(bundleClass), serviceClass);
  }

  public MultiOptionalOSGiServiceUse(BundleContext context, Class<T> serviceClass) {
    _context = context;
    if (context == null) {
      return;
    }
    List<ServiceReference<T>> references;
    try {
      references = new ArrayList<>(context.getServiceReferences(serviceClass, null));
    } catch (InvalidSyntaxException e) {
      throw new IllegalStateException(e);
    }
    references.sort(Collections.reverseOrder());
    for (ServiceReference<T> reference : references) {
      T service = context.getService(reference);
      if (service != null) {
        _services.put(reference, service);
      }
    }
  }

  /**
   * @return the services, highest ranked first; empty if none is registered
   */
  @Override
  public List<T> getServices() {
    return new ArrayList<>(_services.values());
  }

  @Override
  public void close() {
    for (ServiceReference<T> reference : _services.keySet()) {
      _context.ungetService(reference);
    }
    _services.clear();
  }
}
