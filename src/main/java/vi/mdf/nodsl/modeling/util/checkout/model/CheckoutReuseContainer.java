package vi.mdf.nodsl.modeling.util.checkout.model;

import aquintos.mdf.checkout.model.ICheckoutProxy;
import aquintos.mdf.checkout.model.ICheckoutReuseContainer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Data bean covering a reuse for checkout. It is not embedded in the
 * CheckoutProxy class, since on UI level this structure applies dynamically set
 * rules: The choice of reuse can only be changed, when selecting (which creates
 * new checkin/checkout dependencies but also based on implicit corrections)
 * which design element to be checked in and which reuse proxy to be checked
 * out.
 */
public class CheckoutReuseContainer implements ICheckoutReuseContainer
{
	/**
	 * Ordered and deduplicated by ProxyByContextAndXmiidComparator: two proxies that compare equal
	 * there are kept only once.
	 */
	private TreeSet<ICheckoutProxy> _reuses = new TreeSet<>(
	        new ProxyByContextAndXmiidComparator());

	@Override
	public Set<ICheckoutProxy> getReuses()
	{
		return Collections.unmodifiableSet(_reuses);
	}

	/**
	 * Adds a {@link ICheckoutProxy} to the current reuse container
	 * 
	 * @param reuse
	 *            - the current {@link ICheckoutProxy}
	 */
	public void addReuse(final ICheckoutProxy reuse)
	{
		// The back-reference is set even when the set already held an equal proxy.
		_reuses.add(reuse);
		reuse.setReuseContainer(this);
	}

	/**
	 * Only xmiids are stored; read resolves them back to proxies through the model.
	 */
	void write(final ObjectOutput objectOutput) throws IOException
	{
		objectOutput.writeInt(_reuses.size());
		for (ICheckoutProxy proxy : _reuses)
		{
			objectOutput.writeUTF(proxy.getRefXmiid());
		}
	}

	void read(final ObjectInput objectInput, final CheckoutModel model)
	        throws IOException
	{
		int numberOfReuses = objectInput.readInt();
		for (int i = 0; i < numberOfReuses; i++)
		{
			_reuses.add(model.getProxyByXmiid(objectInput.readUTF()));
		}
	}
}
