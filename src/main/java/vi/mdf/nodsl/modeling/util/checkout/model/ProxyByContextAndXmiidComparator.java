package vi.mdf.nodsl.modeling.util.checkout.model;

import aquintos.mdf.checkout.model.ICheckoutProxy;

import java.util.Comparator;

/**
 * Orders checkout proxies by the context UUID of their object, then by the XMI-ID of the object
 * they reference; {@code null} values come first. Two proxies with the same context and XMI-ID
 * compare as equal, so a sorted set keeps only one of them.
 */
public class ProxyByContextAndXmiidComparator implements Comparator<ICheckoutProxy>
{
	private static final Comparator<String> NULLS_FIRST = Comparator.nullsFirst(Comparator.naturalOrder());

	private static final Comparator<ICheckoutProxy> ORDER = Comparator
	        .comparing(ICheckoutProxy::getContextUUID, NULLS_FIRST)
	        .thenComparing(ICheckoutProxy::getRefXmiid, NULLS_FIRST);

	@Override
	public int compare(final ICheckoutProxy proxy1, final ICheckoutProxy proxy2)
	{
		return ORDER.compare(proxy1, proxy2);
	}
}
