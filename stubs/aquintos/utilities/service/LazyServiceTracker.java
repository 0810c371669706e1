package aquintos.utilities.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Stand-in for the host's lazy service tracker: a {@link ServiceTracker} that is opened on the
 * first request for its service.
 */
public class LazyServiceTracker<S> {

  private final ServiceTracker<S, S> _tracker;

  private boolean _open;

  public LazyServiceTracker(BundleContext context, Class<S> serviceClass) {
    _tracker = new ServiceTracker<>(context, serviceClass, null);
  }

  /**
   * @return the tracked service, or null if none is registered
   */
  public synchronized S getService() {
    if (!_open) {
      _tracker.open();
      _open = true;
    }
    return _tracker.getService();
  }

  /**
   * @return all tracked services, empty if none is registered
   */
  @SuppressWarnings("unchecked")
  public synchronized List<S> getServices() {
    if (!_open) {
      _tracker.open();
      _open = true;
    }
    Object[] services = _tracker.getServices();
    return services == null ? Collections.emptyList() : (List<S>) Arrays.asList(services);
  }

  public synchronized void close() {
    if (_open) {
      _tracker.close();
      _open = false;
    }
  }
}
