/*
 * Opens an OSGi ServiceTracker for IFileActionsInfoViewPrinter on the first call and serves every
 * later call from that same tracker. When no printer service is tracked, the interface's DEFAULT
 * printer is returned, and all of its methods do nothing.
 */
package vi.mdf.nodsl.modeling.util.filesupport;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;

/**
 * Registry for {@link IFileActionsInfoViewPrinter}s.
 * 
 */
public class FileActionsInfoViewPrinterRegistry
{

    /**
     * Created by the first getResultPrinter call and never closed here. The synchronized getter
     * keeps two threads from creating it twice.
     */
    private static ServiceTracker<IFileActionsInfoViewPrinter, IFileActionsInfoViewPrinter> _fileActionsInfoViewPrinter;


    /** Returns the registered result printer, or {@link IFileActionsInfoViewPrinter#DEFAULT} if none is registered. */
    public static final synchronized IFileActionsInfoViewPrinter getResultPrinter()
    {
        if (_fileActionsInfoViewPrinter == null)
        {
            BundleContext bundleContext = MDFLegacyUtilActivator.getDefault().getBundle().getBundleContext();
            _fileActionsInfoViewPrinter = new ServiceTracker<>(bundleContext, IFileActionsInfoViewPrinter.class, null);
            _fileActionsInfoViewPrinter.open();
        }
        IFileActionsInfoViewPrinter service = _fileActionsInfoViewPrinter.getService();

        // Callers never receive null, even before any printer service registers.
        return service != null ? service : IFileActionsInfoViewPrinter.DEFAULT;
    }

}
