/*
 * Declares storage of checkout models keyed by outermost package: models can be created, added,
 * removed singly or all together, or cleared, and read through an ICheckoutModelAccess view.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.mdf.checkout.model.ICheckoutModelAccess;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;

public interface ICheckoutModelRepository {

	public CheckoutModel createCheckoutModel(MDFOutermostPackage res);

	public ICheckoutModelAccess getCheckoutModelAccess(final MDFOutermostPackage res);

	public void removeModel(final MDFOutermostPackage res, final CheckoutModel model);

	public void clear(final MDFOutermostPackage res);

	public void removeAllModels(final MDFOutermostPackage res);

	public void addModel(final MDFOutermostPackage outermostPackage, final CheckoutModel checkoutmodel);

}
