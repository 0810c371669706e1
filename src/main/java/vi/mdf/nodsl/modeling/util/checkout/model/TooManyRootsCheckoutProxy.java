/*
 * Extends CheckoutProxy with only a display label, which it fetches from Messages under a fixed
 * key.
 */
package vi.mdf.nodsl.modeling.util.checkout.model;

public class TooManyRootsCheckoutProxy extends CheckoutProxy
{
	private static final long serialVersionUID = -7181911074195621767L;

	public String getLabel()
	{
		return Messages.getString("TooManyRootsCheckoutProxy.label"); //$NON-NLS-1$
	}
}
