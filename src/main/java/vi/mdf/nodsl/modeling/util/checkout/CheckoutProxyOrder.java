package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.log.Log;
import aquintos.mdf.checkout.model.ICheckoutProxy;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.checkout.model.ProxyByContextAndXmiidComparator;

/**
 * Groups non-derivative proxies by the object UUID and branch UUID of the object they reference.
 * Within each group, the proxy that ProxyByContextAndXmiidComparator orders first is the primary
 * reuse.
 */
public class CheckoutProxyOrder {
	private MDFOutermostPackage _outermost;
	private ProxyByContextAndXmiidComparator _comparator;
	private Map<ObjectAndBranch, Set<ICheckoutProxy>> _objectAndBranchToProxies;
	
	/**
	 * Map key. Two keys are equal only when both ids match; null ids match each other through
	 * Objects.equals, and hashCode uses the same two fields.
	 */
	static class ObjectAndBranch {
		final String _objectId;
		final String _branchId;
		
		public ObjectAndBranch(String objectId, String branchId) {
			_objectId = objectId;
			_branchId = branchId;
		}
		
		public String getObjectId() {
			return _objectId;
		}
		
		public String getBranchId() {
			return _branchId;
		}

		@Override
		public int hashCode() {
			return Objects.hash(_branchId, _objectId);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ObjectAndBranch other = (ObjectAndBranch) obj;
			if ((Objects.equals(_branchId, other._branchId)) && (Objects.equals(_objectId, other._objectId)))
			{	return true; }
			else {
				return false;
			}
				
		}
		
		
	}

	public CheckoutProxyOrder(MDFOutermostPackage outermost) {
		_outermost = outermost;
		_comparator = new ProxyByContextAndXmiidComparator();
		_objectAndBranchToProxies = new HashMap<>();
	}
	
	public void clear() {
		_objectAndBranchToProxies.clear();
	}

	
	public void addCheckoutProxy(ICheckoutProxy proxy) {
		// Derivatives never enter a group, so isPrimaryReuse always answers false for them.
		if (proxy.isDerivative()) {
			return;
		}
		ObjectAndBranch objAndBranchKey = getObjectAndBranch(proxy);
		if (objAndBranchKey == null) {
			return;
		}

		// A TreeSet ordered by the comparator keeps the primary reuse at its head. Proxies the
		// comparator ranks as equal collapse into one entry, so the later add is dropped.
		Set<ICheckoutProxy> reuses = _objectAndBranchToProxies.computeIfAbsent(objAndBranchKey,
				k -> new TreeSet<>(_comparator));
		reuses.add(proxy);
	}

	/**
	 * determines if the current proxy is the primary reuse. If the proxy is not known so far, true will be returned.
	 * @param proxy
	 * @return true if the proxy is primary reuse or none can be found.
	 */
	public boolean isPrimaryReuse(ICheckoutProxy proxy) {
		if (proxy.isDerivative()) {
			return false;
		}
		ObjectAndBranch objAndBranchKey = getObjectAndBranch(proxy);
		Set<ICheckoutProxy> reuses = _objectAndBranchToProxies.get(objAndBranchKey);
		if (reuses == null || reuses.isEmpty()) {
			return true;
		}

		// The head of the sorted group decides; any other member of the group is not primary.
		ICheckoutProxy proxyFirst = reuses.iterator().next();
		return proxyFirst.equals(proxy);
	}
		

	/**
	 * marks the given proxies as derivatives and will therefore not be handled anymore by the reuse interfaces
	 * @param proxies The proxies to mark
	 */
	public void markAsDerivative(Collection<ICheckoutProxy> proxies) {
		for (ICheckoutProxy proxy : proxies) {
			markAsDerivative(proxy);
		}
	}
	
	/**
	 * marks the given proxy as derivative an will therefore not be handled anymore by the reuse interfaces
	 * 
	 */
	public void markAsDerivative(ICheckoutProxy proxy) {		
		// This only removes the proxy from its group, and the next proxy in comparator order
		// becomes primary. The proxy's own isDerivative() is unchanged, so a later
		// addCheckoutProxy puts it back.
		ObjectAndBranch objAndBranchKey = getObjectAndBranch(proxy);
		Set<ICheckoutProxy> reuses = _objectAndBranchToProxies.get(objAndBranchKey);
		if (reuses == null || reuses.isEmpty()) {
			return;
		}
		reuses.remove(proxy);
	}

	/**
	 * The key comes from the parsed composed UUID of the object that the proxy resolves to in this
	 * outermost package.
	 */
	private ObjectAndBranch getObjectAndBranch(ICheckoutProxy proxy) {
		MDFObject object = proxy.getMDFObject(_outermost);
		if (object == null) {
			Log.errorMessage("No object found for this proxy. Searching by XMIID = {0}",
					new Object[] { proxy.getRefXmiid() });
			return null;
		}
		ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(object.getUUID());
		
		return 	new ObjectAndBranch(uuid.getObjectUUID(), uuid.getBranchUUID());
	}
	
}
