/*
 * Checks out every container root named by the checkout model's proxies and then tells
 * collaboration listeners which artifacts changed. The steps run while MDF scope handling and
 * dynamic loading are disabled. Proxies are resolved and paired with their objects, each root is
 * checked out into its target branch and revision, and all affected artifacts are gathered for one
 * CheckoutPostEvent. Progress is split 10/80/10 across the three steps.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.mdf.checkout.model.ICheckoutProxy;
import aquintos.utilities.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;

import vi.globalevent.collab.CheckoutPostEvent;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;

public class AutoCheckoutExecutor {

	private CheckoutModel _model;
	private IInternalMDFOutermostPackage _outermostPackage;

	public AutoCheckoutExecutor(CheckoutModel model, IInternalMDFOutermostPackage outermostPackage) {
		_model = model;
		_outermostPackage = outermostPackage;
	}
	
	/**
	 * Lets checked exceptions, such as those thrown when the try-with-resources scopes are closed,
	 * escape without being declared.
	 */
	@SneakyThrows
	public void checkout(IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

		// Step 1: Determine the checkout proxies
		try (MDFAutoCloseable disableScope = _outermostPackage.getMdfScopeHandler().execWithDisabledScope();
				MDFAutoCloseable disableDynamicLoad = _outermostPackage.execWithDynamicLoadDisabled()) {
			Collection<ICheckoutProxy> checkoutProxies = _model.getAllCheckoutProxies();
			subMonitor.split(10);
			
			// Step 2: Checkout all artifacts
			List<Pair<MDFObject, ICheckoutProxy>> artifactsToCheckout = createPairs(checkoutProxies);
			// The 80 ticks are divided evenly among the pairs; for example, with 4 pairs each
			// split(1) below reports 20 ticks.
			SubMonitor checkoutMonitor = subMonitor.split(80).setWorkRemaining(artifactsToCheckout.size());
			
			List<MDFObject> affectedArtifacts = new ArrayList<>();
			for (Pair<MDFObject, ICheckoutProxy> pair : artifactsToCheckout) {
				checkoutMonitor.split(1);
				// Results are added in pair order and duplicates are kept, so an artifact affected
				// by two roots appears twice in the event.
				affectedArtifacts.addAll(checkout(pair.getValue1(), pair.getValue2()));
			}
			
			// Step 3: Post a CheckoutEvent
			subMonitor.split(10);
			// The event is fired before the disabled scope and the dynamic-load block close, so
			// listeners run under the same restrictions.
			fireCheckoutPostEvent(affectedArtifacts);
		}
	}
	
	private void fireCheckoutPostEvent(Collection<MDFObject> affectedArtifacts) {
		CheckoutPostEvent checkoutEvent = new CheckoutPostEvent(_outermostPackage, affectedArtifacts);
		MDFLegacyUtilActivator.getDefault().getCollabEventListenerTracker().getServices().forEach(listener -> listener.handleEvent(checkoutEvent));
	}

	/**
	 * For an unbranched proxy, both branch arguments stay null. The revision callback ignores the
	 * old revision and always returns the proxy's target revision.
	 */
	protected Collection<MDFObject> checkout(MDFObject object, ICheckoutProxy proxy) {
		String targetBranchUUID = null;
		String targetBranchDisplayName = null;
		if (proxy.isBranched()) {
			targetBranchUUID = proxy.getTargetBranchUUID();
			targetBranchDisplayName = proxy.getTargetBranch();
		}
		return CheckoutBranchUtil.createBranchRaw(
				targetBranchUUID, 
				targetBranchDisplayName, 
				oldRevision -> proxy.getTargetRevision(), 
				object);
	}
	
	private List<Pair<MDFObject, ICheckoutProxy>> createPairs(Collection<ICheckoutProxy> checkoutProxies) {
		// Each proxy is resolved against this outermost package, and proxies whose object is not a
		// container root are dropped before checkout.
		return checkoutProxies.stream() // 
				.map(proxy -> new Pair<MDFObject, ICheckoutProxy>(proxy.getMDFObject(_outermostPackage), proxy)) //
				.filter(pair -> pair.getValue1().mdfIsMDFContainerRoot()) //
				.collect(Collectors.toList());
	}
}
