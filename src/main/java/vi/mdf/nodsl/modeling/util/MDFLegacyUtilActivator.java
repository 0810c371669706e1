/*
 * OSGi bundle activator that keeps a static handle to the running instance and lazily tracks four
 * services: the outermost package service, the rich text creator, the deletion helper and the
 * collaboration event listener. The trackers are created in start and closed in stop, so the
 * accessors need start to have run first. Outside that window getDefault returns null. The
 * convenience lookups go through the outermost package service and return null when it is
 * unavailable.
 */
package vi.mdf.nodsl.modeling.util;

import aquintos.mdf.IOutermostPackageService;
import aquintos.utilities.service.LazyServiceTracker;

import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.globalevent.collab.ICollabEventListener;
import vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator;
import vi.mdf.nodsl.modeling.util.deletion.IMDFDeletion;

@KeepPublicProtectedClassMembers
@Keep
public class MDFLegacyUtilActivator extends Plugin {
	public static final String PLUGIN_ID="vi.mdf.nodsl.modeling.legacy.util";

	private LazyServiceTracker<IOutermostPackageService> _outermostPackageServiceTracker;
	private LazyServiceTracker<IMDFRichTextCreator> _richTextCreatorTracker;
	private LazyServiceTracker<IMDFDeletion> _deletionHelperTracker;
	private LazyServiceTracker<ICollabEventListener> _collabEventListenerTracker;
	/**
	 * Set in start and cleared in stop, and read only through getDefault.
	 */
	private static MDFLegacyUtilActivator plugin;
	
	public MDFLegacyUtilActivator() {
		super();
	}
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// The trackers need the bundle context, so they are built here and not in the constructor.
		_outermostPackageServiceTracker = new LazyServiceTracker<>(context, IOutermostPackageService.class);
		_richTextCreatorTracker = new LazyServiceTracker<>(context, IMDFRichTextCreator.class);
		_deletionHelperTracker = new LazyServiceTracker<>(context, IMDFDeletion.class);
		_collabEventListenerTracker = new LazyServiceTracker<>(context, ICollabEventListener.class);
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		_outermostPackageServiceTracker.close();
		_richTextCreatorTracker.close();
		_deletionHelperTracker.close();
		_collabEventListenerTracker.close();
		// Cleared after the trackers are closed, so getDefault yields null once the bundle has
		// stopped.
		plugin = null;
		super.stop(context);
	}

	public static MDFLegacyUtilActivator getDefault() {
		return plugin;
	}

	/**
	 * Returns null when the service is unavailable or contextId is null; otherwise the lookup is
	 * delegated to the service.
	 */
	public MDFOutermostPackage getOutermostPackageByService(final String contextId) {
		final IOutermostPackageService outermostPackageService = getOutermostPackageService();
		if (outermostPackageService != null && contextId != null) {
			return outermostPackageService.getOutermostPackage(contextId);
		}
		return null;
	}
	
	public IOutermostPackageService getOutermostPackageService() {
		return _outermostPackageServiceTracker.getService();
	}
	 
	public MDFOutermostPackage getPrimaryOutermostPackage() {
		final IOutermostPackageService outermostPackageService = getOutermostPackageService();
		if (outermostPackageService != null) {
			return outermostPackageService.getPrimaryOutermostPackage();
		}
		return null;
	}
	/**
	 * Returns null whenever no outermost package is resolved, which includes a null context id and
	 * a missing service.
	 */
	public String getMetaModelNameForContextId(final String contextId) {
		final MDFOutermostPackage outermostPackage = getOutermostPackageByService(contextId);
		if (outermostPackage != null) {
			return outermostPackage.getMetaModelName();
		}
		return null;
	}

	@Deprecated
	public IMDFRichTextCreator getRichTextCreator() {
		return _richTextCreatorTracker.getService();
	}

	public IMDFDeletion getMDFDeletion() {
		return _deletionHelperTracker.getService();
	}
	
	/**
	 * Returns the tracker itself, not a service, so callers can query it whenever they need it.
	 */
	public LazyServiceTracker<ICollabEventListener> getCollabEventListenerTracker() {
		return _collabEventListenerTracker;
	}
}
