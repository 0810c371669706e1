package vi.mdf.nodsl.modeling.util.modification;

import aquintos.log.Log;

import java.util.Collection;

import org.apache.commons.lang.ArrayUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;

/**
 * This util is used to access project specific handling of modification states.
 * 
 */
public class AdditionalModificationStateUtil
{
	/**
	 * Constructor.
	 */
	public AdditionalModificationStateUtil()
	{
	}

	/**
	 * Loads the {@link IAdditionalModificationStateHandler} used to handle project specific modification state needs.
	 * 
	 * 
	 * @return May be <code>null</code>.
	 */
	public static IAdditionalModificationStateHandler getAdditionalModificationStateHandler()
	{
		// The handler is looked up on each call and not cached, so a handler registered or removed
		// later is seen by the next call.
		BundleContext context = MDFLegacyUtilActivator.getDefault().getBundle().getBundleContext();
		try
		{
			Collection<ServiceReference<IAdditionalModificationStateHandler>> serviceReferences = context
					.getServiceReferences(IAdditionalModificationStateHandler.class, null);
			if (serviceReferences.isEmpty())
			{
				return null;
			}
			// Only the first reference is used, so when several handlers are registered the
			// framework's ordering decides which one wins.
			ServiceReference<IAdditionalModificationStateHandler> reference = serviceReferences.iterator().next();
			// The caller keeps using the handler, so one use stays open; a repeated call releases
			// the use it has just added.
			boolean alreadyInUse = ArrayUtils.contains(reference.getUsingBundles(), context.getBundle());
			IAdditionalModificationStateHandler handler = context.getService(reference);
			if (alreadyInUse)
			{
				context.ungetService(reference);
			}
			return handler;
		}
		catch (InvalidSyntaxException e)
		{
			// A null filter has no syntax to reject, so this path is not expected; it logs the
			// exception and falls through to return null.
			Log.logException("", e);
		}
		return null;
	}
}
