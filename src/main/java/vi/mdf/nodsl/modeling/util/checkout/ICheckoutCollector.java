package vi.mdf.nodsl.modeling.util.checkout;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;

/**
 * Implementations fill the model passed in by the caller instead of returning a new one.
 */
public interface ICheckoutCollector {

	/**
	 * collects the artifacts to checkout. The given model will be filled with the artifacts.
	 */
	void collect(final Collection<MDFObject> objects, final CheckoutModel checkoutModel, boolean collectChildren, final IProgressMonitor monitor);

}
