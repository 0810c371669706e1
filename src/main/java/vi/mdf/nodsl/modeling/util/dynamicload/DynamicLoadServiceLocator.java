package vi.mdf.nodsl.modeling.util.dynamicload;

import aquintos.mdf.dblayer.IDynamicLoadService;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Static utility class for MDF-related Services
 *
 */
public class DynamicLoadServiceLocator {

	public static final String TYPE = "type";

	public static final String SHOW_DYNAMIC_LOAD_ANALYSE_ACTIONS = "showDynamicLoadAnalyseActions";

	private static ServiceTracker<IDynamicLoadService, IDynamicLoadService> _dynamicLoadServiceTracker;

	/**
	 * Get the tracked IDynamicLoadService
	 *
	 * @return the IDynamicLoadService to use. could be null, if service could not
	 *         be determined
	 */
	public synchronized static IDynamicLoadService getDynamicLoadService() {
		// The tracker is created once and reused; the synchronized method keeps two threads from
		// both creating it.
		if (_dynamicLoadServiceTracker == null) {
			createServiceTracker();
		}

		// open() runs on every call, so the first caller starts tracking. getService() returns
		// null while no IDynamicLoadService is registered.
		_dynamicLoadServiceTracker.open();
		return _dynamicLoadServiceTracker.getService();
	}

	/**
	 * create ServiceTracker to track ubiquitous IDynamicLoadService
	 */
	private static void createServiceTracker() {
		// Tracks through this class's own bundle context, with no customizer.
		Bundle bundle = FrameworkUtil.getBundle(DynamicLoadServiceLocator.class);
		BundleContext bundleContext = bundle.getBundleContext();

		_dynamicLoadServiceTracker = new ServiceTracker<>(bundleContext, IDynamicLoadService.class, null);
	}
}
