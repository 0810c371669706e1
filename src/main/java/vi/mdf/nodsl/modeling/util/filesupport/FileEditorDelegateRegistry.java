/*
 * Returns the IFileEditorDelegate service through an OSGi ServiceTracker that is opened on the
 * first call and kept for all later calls.
 */
package vi.mdf.nodsl.modeling.util.filesupport;

import aquintos.log.Log;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import vi.mdf.nodsl.modeling.filesupport.IFileEditorDelegate;
import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;

public final class FileEditorDelegateRegistry
{

    /**
     * Static and shared by all callers; it is only assigned inside the synchronized getter.
     */
    private static ServiceTracker<IFileEditorDelegate, IFileEditorDelegate> _fileEditorDelegate;


    /** Returns the file editor delegate. */
    public static synchronized IFileEditorDelegate getFileEditorDelegate()
    {
        if (_fileEditorDelegate == null)
        {
            BundleContext bundleContext = MDFLegacyUtilActivator.getDefault().getBundle().getBundleContext();
            _fileEditorDelegate = new ServiceTracker<>(bundleContext, IFileEditorDelegate.class, null);
            _fileEditorDelegate.open();
        }
        IFileEditorDelegate service = _fileEditorDelegate.getService();
        // There is no fallback implementation here. A missing service logs a warning on every call
        // and null is returned, so callers must check for null.
        if (service == null)
        {
            Log.warning("No service implementation for: " + IFileEditorDelegate.class.getName() + " found");
        }
        return service;
    }

}
