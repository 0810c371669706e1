/*
 * Declares the loader that computes a remote checkout result for an internal outermost package
 * from checkout settings, and reloads checked-out artifacts identified by XMIID, reporting
 * progress to a monitor.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.mdf.checkout.data.CheckoutSettings;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public interface ICheckoutArtifactLoader {

	public RemoteCheckoutResult calculateCheckoutModel(final IInternalMDFOutermostPackage outermost, CheckoutSettings checkoutSetting,
			IProgressMonitor monitor);

	public IStatus reload(final Collection<String> checkedoutXmiids, final IInternalMDFOutermostPackage outermost,
			final IProgressMonitor monitor, final boolean forceRecreateModels);

}
