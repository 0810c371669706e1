/*
 * Returns the IFileObjectValidator service through an OSGi ServiceTracker that is opened on the
 * first call. It falls back to IFileObjectValidator.DEFAULT when no validator service is tracked.
 */
package vi.mdf.nodsl.modeling.util.filesupport;

import aquintos.mdf.filesupport.validator.IFileObjectValidator;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;

/**
 * Registry for a {@link IFileObjectValidator}.
 * 
 */
public final class FileObjectValidatorRegistry
{

    /**
     * Created once under the synchronized getter and never closed here.
     */
    private static ServiceTracker<IFileObjectValidator, IFileObjectValidator> _fileObjectValidator;


    /** Returns the file object validator. */
    public static synchronized IFileObjectValidator getFileObjectValidator()
    {
        if (_fileObjectValidator == null)
        {
            BundleContext bundleContext = MDFLegacyUtilActivator.getDefault().getBundle().getBundleContext();
            _fileObjectValidator = new ServiceTracker<>(bundleContext, IFileObjectValidator.class, null);
            _fileObjectValidator.open();
        }
        IFileObjectValidator service = _fileObjectValidator.getService();
        // Callers never get null, so they can validate without checking whether a service exists.
        return service != null ? service : IFileObjectValidator.DEFAULT;
    }

}
