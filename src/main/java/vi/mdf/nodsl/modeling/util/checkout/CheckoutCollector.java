/*
 * Gathers, into a CheckoutModel, every object a checkout must cover, starting from the settings'
 * initially selected objects. collect registers an invisible-instance listener, disables scope and
 * dynamic loading, then runs three phases: add roots, collect recursively, link reuses. The
 * recursive phase widens the set in passes through reuses, checked-in parents, instance-of targets
 * and requires-checkin targets, and it stops when a pass finds nothing the model lacks.
 * Refused-access events from the model become CheckoutPreventedException, which aborts collection.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.mdf.MDFNoReadAccessProxy;
import aquintos.mdf.checkout.data.CheckoutSettings;
import aquintos.mdf.checkout.model.CheckoutType;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFFeatured;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.event.MDFRefusedObjectAccessAction;
import ru.novosoft.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutProxy;
import vi.mdf.nodsl.modeling.util.container.MDFContainerUtil;
import vi.mdf.nodsl.modeling.util.event.AbstractMDFRefusedActionListener;
import vi.status.nodsl.base.exception.StatusNotOkException;

public class CheckoutCollector {
	private CheckoutModel _model;
	private CheckoutSettings _settings;
	/**
	 * When true, a root or child with invisible contents stops the checkout with
	 * CheckoutPreventedException; the flag is read during collect, so it must be set before that
	 * call.
	 */
	private boolean _checkVisibility;
	/**
	 * Registered for the whole of collect, but it only throws while _enabled is set, which happens
	 * during the instance-of association walk.
	 */
	private final InvisibleInstanceDetector _invisibleInstanceDetector = new InvisibleInstanceDetector();
	
	
	public CheckoutCollector(CheckoutModel model, CheckoutSettings settings) {
		super();
		_settings = settings;
		_model = model;
	}

	public void setCheckVisibility(boolean checkVisibility) {
		_checkVisibility = checkVisibility;
	}
	
	@SneakyThrows
	public void collect(IProgressMonitor monitor){
		// The 90 ticks are split into three phases of 30; when no roots remain, the last two
		// splits are never taken.
		SubMonitor subMonitor = SubMonitor.convert(monitor,90);
		// The listener is added before the try, so the finally removes it even when opening a
		// guard or collecting throws.
		MDFOutermostPackage outermostPackage = MDFObjectUtil.getOutermostPackage(_settings._initialSelectedObjects);
		outermostPackage.addMDFRefusedActionListener(_invisibleInstanceDetector);
		// Resources close in reverse order: dynamic loading is re-enabled first, then scope.
		try(MDFAutoCloseable scopeGuard = outermostPackage.getMdfScopeHandler().execWithDisabledScope();
			MDFAutoCloseable dynamicLoadGuard = ((IInternalMDFOutermostPackage)outermostPackage).execWithDynamicLoadDisabled()){
			Collection<MDFObject> rootElements = addRoots(_settings._initialSelectedObjects, _model,subMonitor.split(30));
			if(!rootElements.isEmpty()){
				recursiveCollect(rootElements,subMonitor.split(30));
				connectReuses(outermostPackage, subMonitor.split(30));
			}
		}finally{			
			outermostPackage.removeMDFRefusedActionListener(_invisibleInstanceDetector);
		}		
	}

	/**
	 * Groups the model's container roots by container type and ties each group's first member to
	 * every other member. Example: roots A, B and C of one type give addReuse(A,B) and
	 * addReuse(A,C); a group of one adds nothing.
	 */
	private void connectReuses(MDFOutermostPackage outermostPackage, SubMonitor monitor)
	{
		//find all connected artifacts
		Set<MDFObject> artifactsToCheckout = _model.getMDFObjectsToCheckOut(outermostPackage);
		//build reuse relations 
		monitor.setWorkRemaining(100).split(50);
		Map<?, List<MDFObject>> artifactsByContainerType = artifactsToCheckout.stream().filter(o -> o.mdfIsMDFContainerRoot()).collect(Collectors.groupingBy(o -> o.mdfGetMDFContainer().mdfGetContainerType()));
		// The second half of the progress is resized to one tick per container-type group.
		monitor = monitor.split(50).setWorkRemaining(artifactsByContainerType.size());
		for (List<MDFObject> reuses : artifactsByContainerType.values())
		{
			monitor.split(1);    
			// groupingBy only creates lists with at least one element, so get(0) always has a
			// value.
			MDFObject first = reuses.get(0);
			for(MDFObject reuse : reuses.subList(1,reuses.size()))
			{
				_model.addReuse(first, reuse);
			}
		}
	}
	
	/**
	 * Each pass widens the given objects with reuses (skipped in pre-backup mode), the checked-in
	 * parent chain and association targets, then recurses on targets the model did not hold before
	 * the pass.
	 */
	private void recursiveCollect(Collection<MDFObject> initialObjectsToCheckOut, IProgressMonitor monitor){
		SubMonitor subMonitor = SubMonitor.convert(monitor,100);
		// In pre-backup mode the objects are taken as they are, without expanding reuses.
		Collection<MDFObject> withReuses = _settings._preBackupMode ? initialObjectsToCheckOut : getReusesToCheckout(initialObjectsToCheckOut);
		subMonitor.worked(25);
		//checked in parents and reuses needs to be locked in order to identify path to them
		Set<MDFObject> checkedIn = findCheckedinParents(withReuses);
		if(!_settings._preBackupMode){
			getReusesOfParentsToCheckout(checkedIn);
		}
		// Parents and the objects themselves are both walked for associations below.
		checkedIn.addAll(withReuses);

		subMonitor.worked(25);
		IInternalMDFOutermostPackage outermostPackage = ((IInternalMDFOutermostPackage)MDFObjectUtil.getOutermostPackage(initialObjectsToCheckOut));
		// The copy is taken before the association pass, so model changes made during that pass do
		// not move the baseline.
		Set<MDFObject> mdfObjectsToCheckOut = new HashSet<>(_model.getMDFObjectsToCheckOut(outermostPackage));
		Set<MDFObject> allInstanceOfAndRequiresCheckIn = addRequiredCheckoutAssociations(checkedIn);
		calculateNoReadAccessProxiesRequiresLocks(checkedIn, allInstanceOfAndRequiresCheckIn, outermostPackage);
		
		subMonitor.worked(25);
		//only new items are needed
		allInstanceOfAndRequiresCheckIn.removeAll(mdfObjectsToCheckOut);
		if(allInstanceOfAndRequiresCheckIn.isEmpty()){
			return;
		}
		// Each deeper level receives a quarter of this level's progress.
		recursiveCollect(allInstanceOfAndRequiresCheckIn,subMonitor.split(25));
	}

	/**
	 * For each selected object the checkout root is the object itself if it may be a container
	 * root; otherwise it is the nearest visible parent. The result adds children, dependent
	 * children and the selected objects, and outside pre-backup mode it drops anything already
	 * checked out.
	 */
	private Collection<MDFObject> addRoots(Collection<MDFObject> initialObjectsToCheckOut, CheckoutModel model, IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor,initialObjectsToCheckOut.size());
		Collection<MDFObject> retVal = new HashSet<>();
		for (MDFObject mdfObject : initialObjectsToCheckOut) {
			subMonitor.worked(1);
			MDFObject artefactToCheckout = mdfObject.mdfIsPossibleMDFContainerRoot() ? mdfObject : findNextVisibleParentToCheckout(mdfObject);		
			model.addRootCheckout(artefactToCheckout);
			if(_settings._checkoutWithChildren){
				retVal.addAll(addChildElements(artefactToCheckout));
			}
			retVal.addAll(addDependentChildElements(artefactToCheckout));
		}
		retVal.addAll(initialObjectsToCheckOut);
		if(!_settings._preBackupMode){
			retVal.removeIf(o -> ((GMDObject)o).isCheckedout());
		}
		return retVal;
	}
	
	private Set<MDFObject> addDependentChildElements(MDFObject mdfObject) {
		// Only checked when visibility checking is on; invisible children that are not version
		// roots abort the checkout.
		if(_checkVisibility && ((InternalMDFObject)mdfObject).mdfContainsInvisibleNonVersionRootChildren()){
			String description = Messages.getString("CheckoutCollector.error.invisibleChildren");
			throw new CheckoutPreventedException(description,mdfObject,description);
		}
		return MDFObjectUtil.getDependentChildrenRecursivly(mdfObject);
	}

	/**
	 * Walks the whole subtree. Nested container roots are also registered as root checkouts, and
	 * the root itself is left out of the result. An exception thrown inside the lambda propagates
	 * out of forEach and aborts the walk.
	 */
	private Collection<MDFObject> addChildElements(MDFObject root) {
		final Collection<MDFObject> retVal = new HashSet<>();	
		root.subtree().forEach(child -> {
			if(_checkVisibility && child.mdfContainsInvisbleElementContents()) {
				String description = Messages.getString("CheckoutCollector.error.invisibleChildren");
				throw new CheckoutPreventedException(description, child, description);
			}
			if(child != root){
				if(child.mdfIsMDFContainerRoot()){
					_model.addRootCheckout(child);
				}
				retVal.add(child);
			}
		});
		return retVal;
	}
	
	private static boolean hasInvisibleReuses(MDFObject objectToCheck) {
		//Use low level check code
		return ((GMDObject)objectToCheck).hasInvisibleReuse();
	}	
	
	/**
	 * For each leaf, the chain of parents with invisible reuses is checked first, and then its
	 * reuses are registered; the returned set is everything collectReusesToSync found.
	 */
	private Collection<MDFObject> getReusesToCheckout(Collection<MDFObject> calculatedLeafElements){
		Collection<MDFObject> retVal = new HashSet<>();	
		//Check only leaf elements for lock, getReusesOfParentsToCheckout will create parent reuse checkouts and check their parents for locks iteratively
		for(MDFObject oneArtifactToCheckout : calculatedLeafElements){
			if(hasInvisibleReuses(oneArtifactToCheckout)){
				checkParentReusesCheckedOut(oneArtifactToCheckout);
			}
			addReuseCheckout(oneArtifactToCheckout, retVal);

		}
		return retVal;
	}
	
	/**
	 * A parent already returned as a reuse of an earlier parent is skipped, so its reuses are not
	 * registered twice.
	 */
	private void getReusesOfParentsToCheckout(Collection<MDFObject> checkedInParents){
		Collection<MDFObject> completed = new HashSet<>();	
		for(MDFObject checkedInParent : checkedInParents){
			if(completed.contains(checkedInParent)){
				continue;
			}
			if(hasInvisibleReuses(checkedInParent)){
				checkParentReusesCheckedOut(checkedInParent);
			}
			addReuseCheckout(checkedInParent, completed);
		}

	}
	/**
	 * foundReuses gets the full collectReusesToSync result before any filtering. Only reuses that
	 * are container roots, other than the object itself, are registered, and only when the object
	 * is itself a container root.
	 */
	private void addReuseCheckout(MDFObject checkedInParent, Collection<MDFObject> foundReuses) {
		Collection<MDFObject> reuses = MDFContainerUtil.collectReusesToSync(checkedInParent);
		foundReuses.addAll(reuses);
		reuses.remove(checkedInParent);
		reuses.removeIf(t -> !t.mdfIsMDFContainerRoot());
		if(checkedInParent.mdfIsMDFContainerRoot() && !reuses.isEmpty()){
			_model.addReuseCheckouts(checkedInParent, reuses);
		}
	}
	
	/**
	 * Climbs composites while each parent has invisible reuses; the first such parent that is
	 * already checked out throws. The climb ends at a parent without invisible reuses or at the
	 * top.
	 */
	private static void checkParentReusesCheckedOut(MDFObject oneArtifactToCheckout) {
		MDFObject parentOfArtifactToCheckout = oneArtifactToCheckout.refImmediateComposite();
		if(parentOfArtifactToCheckout != null && hasInvisibleReuses(parentOfArtifactToCheckout)){
			if(parentOfArtifactToCheckout.mdfIsCheckedOut()){
				String description = Messages.getString("CheckoutCollector.error.invisibleReuses");
				throw new CheckoutPreventedException(description, parentOfArtifactToCheckout,description);
			}
			else{
				checkParentReusesCheckedOut(parentOfArtifactToCheckout);
			}
		}
	}

	private Set<MDFObject> findCheckedinParents(Collection<MDFObject> withReuses) {
		Set<MDFObject> withCheckedInParents = new HashSet<>();
		for(MDFObject mdfObject : withReuses){
			List<MDFObject> allCheckedInParents = findPathToCheckedOutParent(mdfObject);
			withCheckedInParents.addAll(allCheckedInParents);
		}
		return withCheckedInParents;
	}

	/**
	 * Climbs while each parent is checked in, or reused in pre-backup mode. Inserting at index 0
	 * orders the result top-down. Example: X inside B inside A, with A's parent checked out, gives
	 * [A, B]. Each step records a Parent proxy and the child's parent XMIID.
	 */
	private List<MDFObject> findPathToCheckedOutParent(MDFObject selectedArtifactToCheckout) {
		List<MDFObject> result = new ArrayList<>();
		MDFObject parent = selectedArtifactToCheckout;
		MDFObject oldParent = selectedArtifactToCheckout;
		
		while((parent = parent.refImmediateComposite()) != null && isCheckedInOrForPreBackupRepair(parent)){
			result.add(0, parent);
			addCausedProxy(oldParent, parent,CheckoutType.Parent);
			setParentReference(oldParent,parent.getXMIID());
			oldParent = parent;
		}
		return result;
	}

	private boolean isCheckedInOrForPreBackupRepair(MDFObject parent) {
		// In pre-backup mode a reused parent counts even when it is checked out.
		return !((GMDObject)parent).isCheckedout() || (_settings._preBackupMode && MDFObjectUtil.isReUsed(parent));
	}

	/**
	 * The detector is enabled only around this walk, so a refused access while following
	 * instance-of references throws CheckoutPreventedException.
	 */
	private Set<MDFObject> addRequiredCheckoutAssociations(Collection<MDFObject> mdfObjects) {
		HashSet<MDFObject> result = new HashSet<> ();
		_invisibleInstanceDetector._enabled = true;
		for(MDFObject mdfObject : mdfObjects){
			addRequiredCheckoutAssociations(mdfObject, result);
		}
		_invisibleInstanceDetector._enabled = false;
		return result;
	}
	
	/**
	 * A separate detector collects no-read-access proxies hit while iterating requires-checkin
	 * references. Its set accumulates across objects, so each non-empty check hands the model
	 * everything gathered so far.
	 */
	private void calculateNoReadAccessProxiesRequiresLocks(Collection<MDFObject> mdfObjects,
			Set<MDFObject> allInstanceOfAndRequiresCheckIn, IInternalMDFOutermostPackage outermostPackage)
	{
		NoReadAccessProxiesDetector noReadAccessProxiesDetector = new NoReadAccessProxiesDetector();
		outermostPackage.addMDFRefusedActionListener(noReadAccessProxiesDetector);
		try
		{
			for (MDFObject mdfObject : mdfObjects)
			{
				requiresCheckinRelationInteration(mdfObject, allInstanceOfAndRequiresCheckIn);
				if (!noReadAccessProxiesDetector._noReadAccessProxiesToLock.isEmpty())
				{
					_model.addNoReadAccessRequiresCheckinXmiids(noReadAccessProxiesDetector._noReadAccessProxiesToLock);
				}
			}
		}
		finally
		{
			outermostPackage.removeMDFRefusedActionListener(noReadAccessProxiesDetector);
		}

		}

	/**
	 * Only RU-aggregation references are followed. Outside pre-backup mode, checked-out targets
	 * are only recorded as required artifacts; other targets get a RequiresCheckin proxy and their
	 * instance-of references are walked into the set.
	 */
	private void requiresCheckinRelationInteration(MDFObject mdfObject, Set<MDFObject> allInstanceOfAndRequiresCheckIn)
	{
		for (MDFReference reference : mdfObject.mdfReferences(MDFReferenceIteratorKind.ALL_ASSOCIATIONS_ENUM_SET,false)) {
			MDFRelationInfo relationInfo = reference.getRelationInfo();
			//choose only requiresCheckin ("RuAggregation")
			if(relationInfo.isRUAggregation())
			{
				for (MDFObject target : reference)
				{
					// Self-references are ignored.
					if (!target.equals(mdfObject))
					{
						if(!_settings._preBackupMode && ((GMDObject)target).isCheckedout())
						{
							addRequiredArtifact(target);
						}
						else
						{
							addRequiredCheckoutProxy(mdfObject, allInstanceOfAndRequiresCheckIn, target,CheckoutType.RequiresCheckin);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Recursion continues through each target that is not taken as checked out, following that
	 * target's own instance-of references.
	 */
	private void addRequiredCheckoutAssociations(MDFObject mdfObject, Set<MDFObject> result) {
		for (MDFReference reference : mdfObject.mdfReferences(MDFReferenceIteratorKind.INSTANCEOF_ENUM_SET,false)) {
			for (MDFObject target : reference) {
				if(!target.equals(mdfObject)){
					if(!_settings._preBackupMode && ((GMDObject)target).isCheckedout()){
						addRequiredArtifact(target);
					}
					else{
						addRequiredCheckoutProxy(mdfObject, result, target,CheckoutType.TypeOf);
					}
				}
			}
		}
	}

	@SneakyThrows
	private void addRequiredArtifact(MDFObject target){
		// collect runs with scope disabled, so scope is re-enabled only for this check; the guard
		// restores the previous state on close.
		try (MDFAutoCloseable scopeGuard = target.mdfGetOutermostPackage().getMdfScopeHandler().execWithEnabledScope()) {
			if(!target.mdfIsInScope()){
				_model.addRequiredArtifact(target.getXMIID());
			}
		}
	}

	private void addRequiredCheckoutProxy(MDFObject mdfObject, Set<MDFObject> result, MDFObject target, CheckoutType checkoutType) {
		addCausedProxy(mdfObject, target,checkoutType);
		result.add(target);
		addRequiredCheckoutAssociations(target, result);
	}
	
	private void setParentReference(MDFObject child, String parentXmiid){
		_model.setReferenceToParentProxy(child, parentXmiid);
	}


	/**
	 * Both ends are mapped to their nearest visible parent. If they coincide, null is returned and
	 * no proxy is made; version dependencies are added only when the model returns a proxy.
	 */
	private CheckoutProxy addCausedProxy(MDFObject source, MDFObject target, CheckoutType type) {
		MDFObject visibleParentOfSource = findNextVisibleParentToCheckout(source);
		MDFObject visibleParentOfTarget = findNextVisibleParentToCheckout(target);
		if(visibleParentOfSource == visibleParentOfTarget){
			//dependency makes no sense because source is identical to target
			return null;
		}
		CheckoutProxy causedProxy = _model.addCausedProxy(visibleParentOfSource,visibleParentOfTarget,type);
		//add version dependencies for both sides
		if(causedProxy != null){
			addVersionDependency(visibleParentOfTarget);
			addVersionDependency(visibleParentOfSource);
		}
		return causedProxy;
	}
	
	/**
	 * Objects that are not container roots get a Dependent proxy from their versioned artifact.
	 */
	private void addVersionDependency(MDFObject mdfObject){
		if(! mdfObject.mdfIsMDFContainerRoot()){
			_model.addCausedProxy(mdfObject.getVersionedArtifact(), mdfObject,CheckoutType.Dependent);
		}
	}
	
	/**
	 * Climbs while the current object is a hidden artifact. It stops below a checked-out parent,
	 * so the hidden child of that parent is returned; a visible object is returned unchanged.
	 */
	private static MDFObject findNextVisibleParentToCheckout(MDFObject mdfObject) {
		MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
		MDFObject o = mdfObject;
		while(outermostPackage.isHiddenArtifact(o, true)) {
			MDFObject parent = o.refImmediateComposite();
			if(parent.mdfIsCheckedOut()) {
				break;
			}
			o = parent;
		}
		return o;
	}
	
	private static void throwCheckoutPreventedException(String details, MDFFeatured associatedObject,String associatedObjectRelationDescription){
		throw new CheckoutPreventedException(Messages.getString("CheckoutCollector.error.invisibleInstances",details),associatedObject,associatedObjectRelationDescription);
	}
	
	private static class InvisibleInstanceDetector extends AbstractMDFRefusedActionListener{
	
		boolean _enabled;
		
		/**
		 * Events arriving while _enabled is false are ignored.
		 */
		private void refusedObjectAccess(String objectDetails, MDFFeatured associatedObject, String associatedObjectRelationDescription) {
			if(_enabled){
				throwCheckoutPreventedException(objectDetails,associatedObject,associatedObjectRelationDescription);
			}
		}

		@Override
		public void refusedObjectAccess(MDFRefusedObjectAccessAction action) {
			String objectDetails = extractDetails(action.getSource());
			refusedObjectAccess(objectDetails,action.getSource(),Messages.getString("CheckoutCollector.error.refusedAccess"));
		}

		@Override
		public void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action) {
			// Only no-read-access proxy sources count here, and the accessing object is reported
			// as the associated object.
			if(!((Object) action.getSource() instanceof MDFNoReadAccessProxy)){
				return;
			}
			String objectDetails = extractDetails(action.getSource());
			refusedObjectAccess(objectDetails,action.getAccessingObject(),Messages.getString("CheckoutCollector.error.invisibleInstancesShort"));
		}
	}
	
	private static class NoReadAccessProxiesDetector extends AbstractMDFRefusedActionListener {

		/**
		 * Filled by listener callbacks; calculateNoReadAccessProxiesRequiresLocks reads it after
		 * each object.
		 */
		Set<MDFNoReadAccessProxy> _noReadAccessProxiesToLock = new HashSet<>();
		
		@Override
		public void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action)
		{
			Object source = action.getSource();
			if (source instanceof MDFNoReadAccessProxy)
			{
				_noReadAccessProxiesToLock.add((MDFNoReadAccessProxy)source);
			}
		}

		@Override
		public void refusedObjectAccess(MDFRefusedObjectAccessAction action)
		{
			// Unlike InvisibleInstanceDetector, this listener has no enable flag; a refused access
			// on a checked-in MDFObject throws at once, while checked-out sources are ignored.
			MDFFeatured source = action.getSource();
			if (source instanceof MDFObject)
			{
				if(!((GMDObject) source).isCheckedout())
				{
					String details = extractDetails(source);
					throwCheckoutPreventedException(details, source, Messages.getString("CheckoutCollector.error.refusedAccess"));
				}
			}
		}
	}

	public static class CheckoutPreventedException extends StatusNotOkException{
		private static final long serialVersionUID = 8828880753898454721L;
		/**
		 * Transient, so the associated object is not serialized with the exception.
		 */
		private final transient MDFFeatured _associatedObject;
		private final String _associatedObjectRelationDescription;

		private CheckoutPreventedException(String message,MDFFeatured associatedObject, String associatedObjectRelationDescription) {
			// The message is wrapped in an ERROR status under a fixed plug-in identifier.
			super(new Status(IStatus.ERROR,"vi.mdf.nodsl.modeling.legacy.util",message));
			_associatedObject = associatedObject;
			_associatedObjectRelationDescription = associatedObjectRelationDescription;
		}

		public MDFFeatured getAssociatedObject() {
			return _associatedObject;
		}
		
		public String getShortDescription(){
			return Messages.getString("CheckoutCollector.error.short");
		}

		public String getAssociatedObjectRelationDescription() {
			return _associatedObjectRelationDescription;
		}
	}
}
