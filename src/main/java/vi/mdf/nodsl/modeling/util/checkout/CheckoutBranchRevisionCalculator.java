/*
 * Works out, for every checkout proxy of a CheckoutModel, whether its container root gets a new
 * branch (fresh UUID, suffixed name, revision "0") or stays on its original branch with the next
 * revision. The public calculateBranchRevision stores the model and refills the shared
 * _proxyOrder. It then visits the proxies in ref-XMIID order inside a disabled MDF scope. Parent
 * proxies are resolved before their children so that a child can copy its parent's target branch,
 * and the completed sets make each proxy and each reuse container be computed once. Reused proxies
 * are handled per reuse container so that they share one branch UUID and name, and their
 * synchronous reuses receive copies of the result.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.mdf.checkout.data.CheckoutHint;
import aquintos.mdf.checkout.data.CheckoutSettings;
import aquintos.mdf.checkout.model.ICheckoutProxy;
import aquintos.mdf.checkout.model.ICheckoutReuseContainer;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutBranchNameIndexUtil;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutProxy;
import vi.mdf.nodsl.modeling.util.checkout.model.ICheckoutBranchNameProvider;

/**
 * Each run overwrites _model and clears _proxyOrder, so nothing from one run is kept for the next.
 */
public class CheckoutBranchRevisionCalculator {

	private MDFOutermostPackage _outermostPackage;
	private ICheckoutBranchNameProvider _checkoutBranchNameProvider;
	private CheckoutSettings _settings;
	/**
	 * Orders proxies by getRefXmiid so the main loop visits them in a fixed order, whatever order
	 * the model's collection has.
	 */
	private CheckoutProxyByXmiidComparator _comparator = new CheckoutProxyByXmiidComparator();
	/**
	 * Set only by the public calculateBranchRevision, and every private lookup by XMIID reads it,
	 * so those methods must not be reached before that call.
	 */
	private CheckoutModel _model;
	/**
	 * Built once per instance for the package, then cleared and refilled at each run.
	 * shallBeBranchedOnAutoCheckout and calculateGivenReusedParents mark derivatives in it, and
	 * isPrimaryReuse later queries the same object within the run.
	 */
	private CheckoutProxyOrder _proxyOrder;
	
	/**
	 * Creates a new {@link CheckoutBranchRevisionCalculator}.
	 * 
	 * @param outermostPackage the {@link MDFOutermostPackage} to work on
	 * @param checkoutbranchnameprovider is used to compute the branch name to check changedness between the to-be-created derivative branch and the factual still not created derivate branch.
	 * @param settings contains information about the checkout.
	 */
	public CheckoutBranchRevisionCalculator(MDFOutermostPackage outermostPackage,
			ICheckoutBranchNameProvider checkoutbranchnameprovider, CheckoutSettings settings) 
	{
		super();
		this._outermostPackage = outermostPackage;
		this._checkoutBranchNameProvider = checkoutbranchnameprovider;
		this._settings = settings;
		this._proxyOrder = new CheckoutProxyOrder(_outermostPackage);
	}
	
	/**
	 * Chooses between a branch and the next revision from the checkout hint: AUTO and AUTO_METRIC
	 * use the auto rules, BRANCH always branches, and REVISION branches only an object that is not
	 * its newest revision.
	 */
	private boolean shallBeBranched(ICheckoutProxy checkoutProxy, String calculatedBranchName, boolean ignoreDerivative)
	{
		MDFObject mdfObject = checkoutProxy.getMDFObject(_outermostPackage);
		switch (_settings._checkoutHint)
		{
			case AUTO:
			case AUTO_METRIC:
				return shallBeBranchedOnAutoCheckout(checkoutProxy, mdfObject, calculatedBranchName, ignoreDerivative);
			case BRANCH:
				return true;
			case REVISION:
				return mdfObject.mdfIsNewestRevision() == false;
		}

		// Any other hint value falls out of the switch and branches.
		return true;
	}

	/**
	 * The auto rules run in this order: a derivative (unless ignoreDerivative is set) or an
	 * outdated revision branches at once. Otherwise the proxy branches when the computed name
	 * differs from its current branch name, or when it is not the primary reuse. Only these last
	 * two cases mark the proxy as derivative in _proxyOrder.
	 */
	private boolean shallBeBranchedOnAutoCheckout(ICheckoutProxy checkoutProxy, MDFObject mdfObject,
			String calculatedBranchName, boolean ignoreDerivative)
	{
		if (mdfObject.isDerivative() && !ignoreDerivative)
		{
			return true;
		}
		
		if (mdfObject.mdfIsNewestRevision() == false)
		{
			return true;
		}

		boolean toBranch = !isBranchNameEqual(calculatedBranchName, mdfObject);
		if (toBranch == false)
		{
			// With an equal branch name, the proxy stays on its branch only when _proxyOrder
			// reports it as the primary reuse.
			toBranch = !isPrimaryReuse(checkoutProxy);
		}
		if (toBranch == true)
		{
			_proxyOrder.markAsDerivative(checkoutProxy);
		}
		return toBranch;
	}
	
	/**
	 * Compares only the names returned by getBranchNameWithoutIndex, so an index part on either
	 * side does not decide the result.
	 */
	private static boolean isBranchNameEqual(String calculatedBranchName, MDFObject mdfObject)
	{
		String calculatedBranchNameWithoutIndex = CheckoutBranchNameIndexUtil.getBranchNameWithoutIndex(calculatedBranchName);
		String currentBranchNameWithOutIndex = CheckoutBranchNameIndexUtil.getBranchNameWithoutIndex(mdfObject.mdfGetBranchDisplayName());
		return calculatedBranchNameWithoutIndex.equals(currentBranchNameWithOutIndex);
	}
	
	private boolean isPrimaryReuse(ICheckoutProxy checkoutProxy)
	{
		return _proxyOrder.isPrimaryReuse(checkoutProxy);
	}

	/**
	 * Returns null when there is no parent proxy or it has no target branch yet; withIndex chooses
	 * between the full target branch and its index-free form.
	 */
	private static String getBranchOfParent(ICheckoutProxy parentProxy, boolean withIndex) 
	{
		if (parentProxy == null)
			return null;
	
		String branch = parentProxy.getTargetBranch();
		if (branch != null)
			return withIndex ? branch : CheckoutBranchNameIndexUtil.getBranchNameWithoutIndex(branch);

		return null;
	}

	private static String getBranchOfParentWithoutIndex(ICheckoutProxy parentProxy) 
	{
		return getBranchOfParent(parentProxy, false);
	}

	/**
	 * The full-name form is used by createBranchName, while the ICheckoutProxy overload above
	 * gives the index-free form to calculateBranchName.
	 */
	private static String getBranchOfParent(CheckoutProxy parentProxy) 
	{
		return getBranchOfParent(parentProxy, true);
	}

	/**
	 * For a container root, parents are resolved first. The proxy then either keeps its original
	 * branch with the next revision or gets a new branch with a fresh UUID. Missing objects and
	 * non-roots are skipped. Callers, not this method, add the proxy to completed.
	 */
	private void calculateBranchRevision(ICheckoutProxy rootCheckout,
			Set<ICheckoutProxy> completed) {
		
		final MDFObject mdfObject = rootCheckout.getMDFObject(_outermostPackage);
		if (mdfObject != null && mdfObject.mdfIsMDFContainerRoot()) 
		{
			final CheckoutProxy parentProxy = calulateBranchNameRevisionOfParentProxies(rootCheckout, completed);
			String calculatedBranchName = calculateBranchName(mdfObject, parentProxy);
			// A checked-out reused ancestor keeps this root on its revision even if the hint would
			// branch; shallBeBranched is then not evaluated, so no derivative mark is made.
			if (hasCheckedOutReuseParent(mdfObject) || !shallBeBranched(rootCheckout, calculatedBranchName, false))
			{
				incrementRevision(rootCheckout, mdfObject);
			}
			else
			{
				String possibleBranchName = createBranchName(mdfObject, parentProxy);
				newBranch(rootCheckout, UUIDFactory.createUUID(), possibleBranchName);
			}
		}
	}
	
	/**
	 * Walks up refImmediateComposite while each ancestor is reused. Returns true at the first
	 * checked-out one, and false at the top or at the first ancestor that is not reused. Example:
	 * a child under A (reused, not checked out) under B (reused, checked out) gives true; if A is
	 * not reused, the result is false whatever B is.
	 */
	private static boolean hasCheckedOutReuseParent(MDFObject toCheck) {
		final MDFObject parentObject = toCheck.refImmediateComposite();
		if (parentObject == null) return false;
		if (!MDFObjectUtil.isReUsed(parentObject)) return false;
		if (parentObject.mdfIsCheckedOut()) return true;
		return hasCheckedOutReuseParent(parentObject);
	}

	/**
	 * <p>Calculates the branch name and revision of the parent proxy (and thereby of its parents) if not
	 * yet completed and returns the parent proxy.</p>
	 * 
	 * <p>This package version is not part of the interface, used only internally!</p>
	 * 
	 * @param childProxy
	 * @param completed
	 * @return null if the child proxy has no parent reference, otherwise the proxy of the parent's container root.
	 */
	private CheckoutProxy calulateBranchNameRevisionOfParentProxies(
			ICheckoutProxy childProxy, Set<ICheckoutProxy> completed) 
	{
		CheckoutProxy parentProxy = null;
		String parentXmiid = childProxy.getParentReference(); 		
		if (parentXmiid != null) {
			MDFObject elementByXmiId = _outermostPackage.getElementByXmiId(parentXmiid);
			if (!elementByXmiId.mdfIsMDFContainerRoot()) {
				// maybe container isn't root and thus can't be used as reference for the model
				final MDFObject containerRoot = elementByXmiId.mdfGetMDFContainer().mdfGetRoot();
				parentXmiid = containerRoot.getXMIID();
			}
			parentProxy = _model.getProxyByXmiid(parentXmiid);
			// Recursion runs from child towards the root, so ancestors get their target branch
			// before the child reads it. Marking the parent completed here stops the main loop
			// from computing it again.
			if (!completed.contains(parentProxy)) {
				calculateBranchRevision(parentProxy, completed);
				completed.add(parentProxy);
			}
		} 
		return parentProxy;
	}


	/**
	 * Every new branch starts at revision "0", also when several reuses share branchUUID.
	 */
	private static void newBranch(ICheckoutProxy checkoutProxy, String branchUUID, String branchName) {
		checkoutProxy.setTargetBranchUUID(branchUUID);
		checkoutProxy.setTargetBranch(branchName);
		checkoutProxy.setTargetRevision("0");
	}

	/**
	 * Keeps the original branch UUID and name. The default incrementor computes from the revision
	 * in the object's UUID: a UUID revision of 4 gives "5", and a UUID without revision gives
	 * null. The mdfGetRevision argument is not used by it.
	 */
	private static void incrementRevision(ICheckoutProxy rootCheckout, MDFObject mdfObject) {
		rootCheckout.setTargetBranchUUID(rootCheckout.getOriginalBranchUUID());
		rootCheckout.setTargetBranch(rootCheckout.getOriginalBranch());
		final MDFObject.IRevisionIncrementor revisionIncrementor = CheckoutBranchUtil.getDefaultRevisionIncrementor(mdfObject);
		final String newRevision = revisionIncrementor.incrementRevision(mdfObject.mdfGetRevision());
		rootCheckout.setTargetRevision(newRevision);
	}
	

	
	/**
	 * Writes targets into the proxies and returns nothing; the stored model is replaced, so the
	 * same instance can process another model later.
	 */
	public void calculateBranchRevision(CheckoutModel model,
			IProgressMonitor monitor) {
		 this._model = model;
		 
		 // Order data from an earlier run is dropped, and all proxies are registered before any
		 // decision, because isPrimaryReuse queries this order.
		 this._proxyOrder.clear();
		 for (ICheckoutProxy proxy : _model.getAllCheckoutProxies())
		 {
			 _proxyOrder.addCheckoutProxy(proxy);
		 }
		 
		 final Set<ICheckoutReuseContainer> completedResuses = new HashSet<>();
		 final Set<ICheckoutProxy> completed = new HashSet<>();
		 final Collection<ICheckoutProxy> allcheckoutProxies = _model.getAllCheckoutProxies();
		 
		 // The try-with-resources closes the handle from execWithDisabledScope when the
		 // calculation ends or throws.
		 try (MDFAutoCloseable disableScope = _outermostPackage.getMdfScopeHandler().execWithDisabledScope()) {
			calculateBranchRevision(allcheckoutProxies, completed, completedResuses, monitor);
		}
		
	}

	private void calculateBranchRevision(
			final Collection<ICheckoutProxy> allcheckoutProxies,
			final Set<ICheckoutProxy> completed,
			final Set<ICheckoutReuseContainer> completedReuses, IProgressMonitor monitor) 
	{
		// All 100 ticks go to the loop monitor, which is rescaled to one unit per proxy; for
		// example, 40 proxies give 40 splits of 1.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		SubMonitor loopMonitor = subMonitor.split(100).setWorkRemaining(allcheckoutProxies.size());
		allcheckoutProxies.stream().sorted(_comparator).forEach
		(
				checkoutProxy -> 
				{
					loopMonitor.split(1);
					CheckoutBranchRevisionCalculator.this.calculateBranchRevision(checkoutProxy, completed, completedReuses);
				}
		);
	}

	/**
	 * Reused proxies are handled through their whole reuse container, once per container via
	 * completedReuses. Other proxies are handled once via completed, so a proxy already done as
	 * some child's parent is skipped.
	 */
	private void calculateBranchRevision(ICheckoutProxy checkoutProxy,
			final Set<ICheckoutProxy> completed,
			final Set<ICheckoutReuseContainer> completedReuses) 
	{
		final ICheckoutReuseContainer reuseContainer = checkoutProxy.getReuseContainer();
		if (checkoutProxy.isReused())
		{
			if (!completedReuses.contains(reuseContainer))
			{
				calculateBranchRevisionForReuses(reuseContainer, completed);
				completedReuses.add(reuseContainer);
			}
		}
		else 
		{
			if (!completed.contains(checkoutProxy))
			{
				calculateBranchRevision(checkoutProxy, completed);
				completed.add(checkoutProxy);
			}
		}
	}
	
	/**
	 * Calculates the targets of all reuses of the given {@link ICheckoutReuseContainer} that are not yet completed.
	 */
	private void calculateBranchRevisionForReuses(ICheckoutReuseContainer reuseContainer, Set<ICheckoutProxy> completed) {
		// One UUID and one name are chosen up front so that every reuse that branches here shares
		// them.
		final Set<ICheckoutProxy> reuses = reuseContainer.getReuses();
		final String branchUUID = UUIDFactory.createUUID();
		final String branchName = calculateBranchNameForReuses(reuses, completed);
		reuses.forEach(
				(checkoutProxy) -> calculateBranchRevisionForCheckoutProxy(checkoutProxy, branchUUID, branchName, completed)
		);
	}

	private void calculateBranchRevisionForCheckoutProxy(
			ICheckoutProxy checkoutProxy, String branchUUID, String branchName,
			Set<ICheckoutProxy> completed) {
		final MDFObject mdfObject = checkoutProxy.getMDFObject(_outermostPackage);
		// Skips missing objects, non-roots and proxies already done, such as synchronous reuses
		// filled in by an earlier proxy of this same container.
		if (mdfObject != null && mdfObject.mdfIsMDFContainerRoot()) {
			if (!completed.contains(checkoutProxy))
			{
				// Only reuses with a checked-out reused element on their pathToRoot take the
				// shared branch; the rest are computed like ordinary proxies.
				if (hasReusedParents(mdfObject))
				{
					calculateGivenReusedParents(checkoutProxy, mdfObject, branchUUID, branchName, completed);
				}
				else
				{
					calculateBranchRevision(checkoutProxy, completed);
				}
			}
		}
	}
	
	private void calculateGivenReusedParents(ICheckoutProxy checkoutProxy, MDFObject mdfObject, String branchUUID,
			String branchName, Set<ICheckoutProxy> completed) {
		final Collection<ICheckoutProxy> synchronousReuses = getSynchronousReuses(checkoutProxy);
		final ICheckoutProxy parentProxy = calulateBranchNameRevisionOfParentProxies(checkoutProxy, completed);
		String calculatedBranchName = calculateBranchName(mdfObject, parentProxy);
		// ignoreDerivative is true, so being a derivative alone does not force a branch here.
		final boolean shallBeBranched = shallBeBranched(checkoutProxy, calculatedBranchName, true); 
		// A null branchName, which occurs when calculateBranchNameForReuses finds no candidate,
		// falls back to the next revision even when branching was chosen.
		if (shallBeBranched && branchName != null)
		{
			newBranch(checkoutProxy, branchUUID, branchName);
			_proxyOrder.markAsDerivative(synchronousReuses);
		}
		else
		{
			incrementRevision(checkoutProxy, mdfObject);
		}
		// After this proxy is marked complete, its synchronous reuses get identical targets and
		// are marked too, so the loop in calculateBranchRevisionForReuses skips them.
		completed.add(checkoutProxy);
		
		for (ICheckoutProxy synced : synchronousReuses)
		{
			synced.setTargetBranch(checkoutProxy.getTargetBranch());
			synced.setTargetBranchUUID(checkoutProxy.getTargetBranchUUID());
			synced.setTargetRevision(checkoutProxy.getTargetRevision());
		}
		completed.addAll(synchronousReuses);
	}

	/**
	 * Returns the other reuses in the same container whose MDF object sits directly under the same
	 * parent (compared by identity) or under a reuse of it; proxies without an object are dropped.
	 */
	private Collection<ICheckoutProxy> getSynchronousReuses(ICheckoutProxy checkoutProxy) {
		final MDFObject parent = checkoutProxy.getMDFObject(_outermostPackage).refImmediateComposite();
		final Set<ICheckoutProxy> reuses = checkoutProxy.getReuseContainer().getReuses();
		return reuses.stream()
				.filter(p -> p != checkoutProxy)
				.filter(
						p -> {
							final MDFObject o = p.getMDFObject(_outermostPackage);
							if (o == null || (o.refImmediateComposite() != parent) 
									&& !o.refImmediateComposite().isReuseOf(parent))
							{
								return false;
							}
							return true;
						}
				)
				.collect(Collectors.toList());
	}

	/**
	 * True when any element of pathToRoot is checked out and reused.
	 */
	private static boolean hasReusedParents(MDFObject mdfObject) {
		return mdfObject.pathToRoot().anyMatch(m -> 
			m.isCheckedout() && MDFObjectUtil.isReUsed(m)
		);
	}

	/**
	 * Picks one representative among the reuses that are container roots with reused parents. A
	 * non-derivative is preferred; with several, the first from the HashSet is taken, so the
	 * choice is not fixed. Otherwise the derivative with the smallest XMIID is taken. Its suffixed
	 * name is shared by the whole container, and null is returned if no reuse qualifies.
	 */
	private String calculateBranchNameForReuses(Set<ICheckoutProxy> reuses, Set<ICheckoutProxy> completed) {
		final Set<MDFObject> reusedParents = reuses.stream()
				.map(p -> p.getMDFObject(_outermostPackage))
				.filter(m -> 
					m != null && m.mdfIsMDFContainerRoot() && hasReusedParents(m)
				)
				.collect(Collectors.toSet());
		
		MDFObject parent = null;
		Optional<MDFObject> reusedParent = reusedParents.stream().
				filter(obj -> !obj.isDerivative())
				.findFirst();
		
		if (reusedParent.isPresent())
		{
			parent = reusedParent.get();
		}
		else
		{
			// There are only derivatives, take the one with the smallest xmiid
			reusedParent = reusedParents.stream().sorted(
					(o1,o2) -> o1.getXMIID().compareTo(o2.getXMIID()))
					.findFirst();
			if (reusedParent.isPresent())
			{
				parent = reusedParent.get();
			}
		}
		
		String branchName = null;
		if (parent != null)
		{
			final String xmiid = parent.getXMIID();
			final CheckoutProxy proxy = _model.getProxyByXmiid(xmiid);
			// Parents of the representative are resolved first so that its name can copy their
			// target branch.
			final CheckoutProxy parentProxy = calulateBranchNameRevisionOfParentProxies(proxy, completed);
			branchName = calculateBranchNameWithSuffix(parent, parentProxy);
		}
		
		return branchName;
	}
	
	
	/**
	 * Creates a possible branch name for the new branch. 
	 * 
	 * When the branch name has no temporary index, the index is additionally added 
	 * via {@link #addSuffix(String)}
	 * @param mdfObject
	 * @param parentProxy
	 * 
	 * @see CheckoutBranchNameIndexUtil
	 */
	private String createBranchName(MDFObject mdfObject,
			CheckoutProxy parentProxy) {
		
		// Name sources in rising priority are the provider template, the settings name for BRANCH
		// or AUTO_METRIC, then the parent's full target branch when copying is allowed. Unlike
		// calculateBranchName, a parent branch here overrides the settings name.
		String possibleBranchName = _checkoutBranchNameProvider.calculateBranchName(mdfObject);
		if
		(
			(
				_settings._checkoutHint == CheckoutHint.BRANCH || 
				_settings._checkoutHint == CheckoutHint.AUTO_METRIC
			)
				&&
			_settings._branchName != null
		)
		{
			possibleBranchName = _settings._branchName;
		}

		if (_checkoutBranchNameProvider.isCopyBranchNameFromParentAllowed(mdfObject))
		{
			final String parentBranch = getBranchOfParent(parentProxy);
			if (
					parentBranch != null
				 )
			{
				possibleBranchName = parentBranch;
			}
		}	
		
		possibleBranchName = CheckoutBranchNameIndexUtil.getBranchNameWithoutIndex(possibleBranchName);

		if (!CheckoutBranchNameIndexUtil.hasTemporaryIndex(possibleBranchName))
		{
			// add the index only if it was not already added, i.e. when the parent has it or a manually created one already has
			possibleBranchName = addSuffix(possibleBranchName);
		}
		return possibleBranchName;
	}

	private String calculateBranchNameWithSuffix(MDFObject mdfObject, CheckoutProxy parentProxy) {
		String branchNameFromTemplate = calculateBranchName(mdfObject, parentProxy);
		
		return addSuffix(branchNameFromTemplate);
	}
	
	/**
	 * Calculates the branch name without index.
	 * 
	 * @param mdfObject 
	 * @param parentProxy
	 */
	private String calculateBranchName(MDFObject mdfObject,
			ICheckoutProxy parentProxy) {
		
		// Priority here is the settings name for BRANCH or AUTO_METRIC, then the parent branch
		// without index, then the template without index.
		if 
		(
			(
				(_settings._checkoutHint == CheckoutHint.BRANCH) || 
				(_settings._checkoutHint == CheckoutHint.AUTO_METRIC)
			)
			&& _settings._branchName != null
		)
		{
			return _settings._branchName;
		}
		
		if (_checkoutBranchNameProvider.isCopyBranchNameFromParentAllowed(mdfObject))
		{
			final String branchFromParent = getBranchOfParentWithoutIndex(parentProxy);
			if (branchFromParent != null) {
				return branchFromParent;
			}
		}
		
		String branchNameFromTemplate = _checkoutBranchNameProvider.calculateBranchName(mdfObject);
		
		return CheckoutBranchNameIndexUtil.getBranchNameWithoutIndex(branchNameFromTemplate);
	}

	/**
	 * Always appends index 1 with a question mark; for example, "Release" becomes "Release (1?)".
	 */
	private static String addSuffix(String branchNameFromTemplate) {
		return String.format("%s (%d?)", branchNameFromTemplate, 1);
	}

	/**
	 * A null getRefXmiid on either side makes compare throw NullPointerException.
	 */
	static class CheckoutProxyByXmiidComparator implements Comparator<ICheckoutProxy>, Serializable {

		private static final long serialVersionUID = -5654074329823072095L;
		
		@Override
		public int compare(ICheckoutProxy o1, ICheckoutProxy o2) {
			return o1.getRefXmiid().compareTo(o2.getRefXmiid());
		}
		
	}
}
