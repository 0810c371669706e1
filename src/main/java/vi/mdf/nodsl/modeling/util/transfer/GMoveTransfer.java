package vi.mdf.nodsl.modeling.util.transfer;

import aquintos.mdf.exception.InvisibleContextReuseException;
import aquintos.mdf.mmregistry.IMDFMetamodelMetadata;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * This class implements the move operation for modelings tools. It is stateful.
 * The order of transfer actions is: (1) create; (2) canBePasted (must be
 * performed before paste() will succeed); (3) paste
 */
public class GMoveTransfer implements GModelTransfer {
	/**
	 * list of selected elements
	 */
	private List<MDFObject> _selectedObjectsToMove = null;

	/**
	 * name of containing relation
	 */
	private String _containedRolename = null;

	/**
	 * container for constraints. can be set by calling setConfig().
	 */
	private IGModelTransferConstrains _moveConfig = null;

	/**
	 * the class which is called if something is moved.
	 */
	private IGCopyMovePostActions[] _postActions = null;

	/**
	 * Map containing dependencies for copy actions. The element with the key is
	 * copied because an element with the value is moved or copied.
	 */
	private Map<MDFObject, MDFObject> _propagationDependencies = new HashMap<>();

	/**
	 * Only passed on to the post actions; it does not change how elements are moved.
	 */
	private boolean _isImport = false;

	/**
	 * is set to true, if it is allowed to move the selected elements inside their parent.
	 */
	protected boolean _allowMoveInsideParent = false;
	/**
	 * @param objectToMove list of objects which shall be moved
	 * @param relationInfo  the relationship via which a
	 * 						MDF element is contained in the parent of the objectToMove;
	 */
	public GMoveTransfer(List<? extends RefObject> objectToMove, MDFRelationInfo relationInfo) {
		// The relation overrides the role taken from the first object and permits re-pasting
		// inside the same parent.
		this(objectToMove);
		if(relationInfo != null){
			_containedRolename = relationInfo.getName();
			_allowMoveInsideParent = true;
		}
	}

	public GMoveTransfer(List<? extends RefObject> objectsToMove) {
		// cache the selected objects
		_selectedObjectsToMove = collectSelectedElements(objectsToMove);

		// An empty list leaves the role name null and the selection empty, so canBePasted returns
		// false.
		if(!objectsToMove.isEmpty()){
			// store the rolename which is the same for all selected elements
			// the rolename tels us into which role the others should be moved
			RefObject firstObject = objectsToMove.get(0);
			// Only the first object is asked. Elements held in another role are placed through
			// canBeAdded during paste.
			_containedRolename = ((MDFObject) firstObject).mdfGetImmediateCompositeAttribute();
		}

	}

	private List<MDFObject> collectSelectedElements(List<? extends RefObject> objectToMove) {
		return objectToMove.stream().map(obj -> (MDFObject) obj).collect(Collectors.toList());
	}

	// check that a move is possible
	@Override
	public boolean canBePasted(MDFObject possibleTarget) {
		// Also false for an empty selection, which includes any time after paste, because paste
		// clears it.
		if ((_selectedObjectsToMove == null) || (possibleTarget == null)
				|| _selectedObjectsToMove.isEmpty())
			return false;

		// This loop also rewrites _containedRolename. The role picked for one element becomes the
		// preferred role for the next, and paste uses the final value.
		for(MDFObject element : _selectedObjectsToMove) {
			// Propagated elements are placed by handlePropagation during paste, so none of these
			// checks apply to them.
			if(_propagationDependencies.containsKey(element)) {
				continue;
			}
			// an element can't be moved into itself
			if(element == possibleTarget)
				return false;

			// is it possible to move the "current Element". This is checked via
			// the constraints container.
			final boolean moveable = canBeMoved(possibleTarget, element);
			if (!moveable) {
				return false;
			}

			// don't allow moving elements into their descendants
			if (MDFObjectUtil.isDescendant(possibleTarget,
					element)) {
				return false;
			}

			_containedRolename = canBeAdded(element, _containedRolename,
					possibleTarget);
			if(_containedRolename == null)
				return false;

			// Runs after the role is chosen, so a false result here still leaves
			// _containedRolename changed.
			if (!GModelMoveAction.isMoveable(element))
				return false;

			if (isInvalidMoveRegardingReuses(element, possibleTarget)) {
				return false;
			}
		}

		return true;
	}

	private boolean canBeMoved(MDFObject possibleTarget, MDFObject element) {
		if (_moveConfig != null) {
			if(!_moveConfig.isAllowedToMove(element, possibleTarget))
				return false;
		}

		return true;
	}

	/**
	 * Performs a check, to ensure that moving child elements does not destroy the reuse of the children
	 * @param element the element to move
	 * @param possibleTarget the intended new parent
	 * @return true, if the move would break a reuse
	 */
	public static boolean isInvalidMoveRegardingReuses(final MDFObject element,
			final MDFObject possibleTarget) {

		// Without reusable container support, no move can break a reuse.
		if (!element.mdfGetOutermostPackage().hasReusableContainerSupport()) {
			return false;
		}

		// The element must have a composite parent here. A move into another container root of the
		// same container type, compared by UUID, is invalid. Within the same root, only a moved
		// container root needs the hierarchy check.
		final MDFObject selectedMdfRoot = element.refImmediateComposite().mdfGetMDFContainer().mdfGetRoot();
		final MDFObject newParentRoot = possibleTarget.mdfGetMDFContainer().mdfGetRoot();
		if (!newParentRoot.equals(selectedMdfRoot) && haveSameContainerTypeByUUID(selectedMdfRoot, newParentRoot)) {
			return true;
		}

		if (element.mdfIsMDFContainerRoot()) {
			return !possibleTarget.checkForReuseInHierarchyWithPassedResult(element);
		}

		return false;
	}

	private static boolean haveSameContainerTypeByUUID(MDFObject selectedMdfRoot, MDFObject newParentRoot) {
		return selectedMdfRoot.mdfGetMDFContainer().mdfGetContainerType().mdfGetObjectUUID().equals(
				newParentRoot.mdfGetMDFContainer().mdfGetContainerType().mdfGetObjectUUID());
	}

	// check if the rolename for the relation can be used to contain the
	// selected object
	private String canBeAdded(MDFObject currentObj, String rolename,
			MDFObject possibleTarget) {
		// Role preference: first the passed name if the target offers and accepts it, then the
		// metamodel's default parent role, then any valid offered role. Returns null when none
		// fits.
		String returnRoleName = null;

		// collect the containment role names offered by the target
		Set<String> availableRolenames = StreamSupport.stream(possibleTarget.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN)
				.spliterator(), false).map(r -> r.getRelationInfo().getName()).collect(Collectors.toCollection(HashSet::new));

		// remove containing roles the model doesn't want us to use
		if (_moveConfig != null )
		{
			availableRolenames.removeAll( _moveConfig.getRolenamesToExclude( currentObj, possibleTarget ));
		}

		// check if the passed rolename is available and valid -> use it
		if( availableRolenames.contains(rolename)){
			returnRoleName = checkRoleName(currentObj, possibleTarget, rolename);
		}

		// check if the passed rolename was invalid or is not available -> use the default composite parent role
		if (returnRoleName == null) {
			returnRoleName = findDefaultCompositeParentRoleName(currentObj,
					possibleTarget, availableRolenames);
		}

		// otherwise use the first valid available containment role
		if (returnRoleName == null) {
			// availableRolenames is a HashSet, so when several roles are valid, which one is
			// picked is not defined.
			returnRoleName = findFirstValidAvailableRoleName(currentObj,
					possibleTarget, availableRolenames);
		}

		// may be null
		return returnRoleName;
	}

	private static String checkRoleName(MDFObject currentObj,
			MDFObject possibleTarget, String rolename) {
		// A role is valid only if it is a relation whose type accepts the object's interface and
		// the target can hold one more element in it.
		MDFFeatureInfo featureInfo = possibleTarget.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(rolename);
		if (   featureInfo instanceof MDFRelationInfo
			&& featureInfo.getFeatureType().isAssignableFrom( currentObj.mdfGetInterfaceClass() ))
		{
			MDFRelationInfo relationInfo = (MDFRelationInfo) featureInfo;
			if (MDFObjectUtil.canContainAdditionalArtifact(possibleTarget,relationInfo))
			{
				return rolename;
			}
		}

		return null;
	}

	private static String findDefaultCompositeParentRoleName(MDFObject currentObj,
			MDFObject possibleTarget, Set<String> availableRolenames) {
		IMDFMetamodelMetadata metamodelMetadata = possibleTarget.mdfGetOutermostPackage().getMDFMetamodelMetadata();
		Class<? extends MDFObject> parentInterfaceClass = possibleTarget.mdfGetClass().mdfGetInstanceInterfaceClass();
		Class<? extends MDFObject> reuseInterfaceClass = currentObj.mdfGetClass().mdfGetInstanceInterfaceClass();
		Optional<MDFRelationInfo> foundRelationInfo = metamodelMetadata
				.getDefaultCompositeParentRole(possibleTarget.mdfGetOutermostPackage(),
						parentInterfaceClass,
						reuseInterfaceClass);
		// The default role must also be offered by the target and not excluded by the config.
		if(foundRelationInfo.isPresent()
				&& availableRolenames.contains(foundRelationInfo.get().getName())
				&& MDFObjectUtil.canContainAdditionalArtifact(possibleTarget,foundRelationInfo.get())){
			return foundRelationInfo.get().getName();
		}

		return null;
	}

	private static String findFirstValidAvailableRoleName(MDFObject currentObj,
			MDFObject possibleTarget, Set<String> availableRolenames) {
		//find first rolename which can be successfully validated
		for(String availableRoleName : availableRolenames) {
			String validRoleName = checkRoleName(currentObj, possibleTarget, availableRoleName );
			if( validRoleName != null ) {
				return validRoleName;
			}
		}
		return null;
	}
	@Override
	public boolean paste(MDFObject target, IProgressMonitor monitor) {
		// The result collection is discarded; a move creates nothing to report.
		return paste(target, new ArrayList<MDFObject>(), SubMonitor.convert(monitor), null);
	}

	@Override
	public boolean paste(MDFObject target) {
		return paste(target, new ArrayList<MDFObject>());
	}

	@Override
	public boolean paste(MDFObject target, Collection<MDFObject> result) {
		return paste(target, result, new NullProgressMonitor(), null);
	}

	@Override
	public boolean paste(MDFObject target, Collection<MDFObject> result,
			IProgressMonitor monitor, MDFRelationInfo relationInfo) {
		// A relation given here overrides the role chosen in canBePasted.
		if(relationInfo != null){
			_containedRolename = relationInfo.getName();
			_allowMoveInsideParent = true;
		}

		// are the preconditions for the transfer satisfied?
		if ((_selectedObjectsToMove == null) || (target == null))
			return false;

		// May throw InvisibleContextReuseException. All checks run before any element is moved.
		checkForInvisibleReuses(target);
		for (MDFObject element : _selectedObjectsToMove) {
			checkForInvisibleReuses(element.refImmediateComposite());
		}

		// move each selected element, or relocate it if it is a propagated element
		List<RefObject> oldParents = new ArrayList<>();
		for (MDFObject element : _selectedObjectsToMove) {
			if (!_propagationDependencies.containsKey(element)) {
				moveElement(target, element, oldParents);
			} else {
				handlePropagation(element, target);
			}
		}

		boolean status = true;

		if(_postActions != null)
		{
			for (IGCopyMovePostActions postAction : _postActions) {
				if ( postAction != null )
				{
					// &= does not short-circuit, so every post action runs even after one reports
					// false. Each receives the live selection list, which is cleared right after.
					status &= postAction.postMoveAction(_selectedObjectsToMove, oldParents, _isImport);
				}
			}
		}

		// Makes the transfer single-use. Afterwards canBePasted returns false, paste moves nothing
		// and the UUID list is empty.
		_selectedObjectsToMove.clear();

		return status;
	}

	private void checkForInvisibleReuses(MDFObject element) {
		if (element == null || !MDFObjectUtil.isReUsed(element)) {
			return;
		}

		MDFObject parent = element;

		// Climbs to the nearest checked-out ancestor. If there is none, nothing is thrown.
		while (parent != null && !parent.mdfIsCheckedOut() ) {
			parent = (MDFObject) parent.refImmediateComposite();
		}

		if ((parent != null)
				&& MDFObjectUtil.hasInvisibleReuse(parent)) {
			throw new InvisibleContextReuseException(parent);
		}
	}

	@Override
	public MDFObject checkForChangingParent(MDFObject pasteTarget) {
		// target container does not change for standard moves
		return pasteTarget;
	}

	/**
	 * Moves {@code element} to {@code target}, adds the original parent of the
	 * element to the list {@code oldParents}
	 *
	 * @param target the new parent of the element
	 * @param element the element which will be moved to the new parent
	 * @param oldParents the list of original parents
	 */
	private void moveElement(MDFObject target, MDFObject element, List<RefObject> oldParents) {
		if (element.mdfIsRemoved()) {
			return;
		}

		RefObject parent = element.refImmediateComposite();
		// Recorded before the same-parent check, so an element that stays put still contributes
		// its parent.
		oldParents.add(parent);

		// Without a relation from the caller, pasting into the current parent is a no-op.
		if (parent == target && !_allowMoveInsideParent) {
			return;
		}

		String currentContainedRolename = element.mdfGetImmediateCompositeAttribute();
		// is the actual element contained via the same rolename like the other selected objects
		if (_containedRolename.equals(currentContainedRolename)) {
			// Verifies that the relation exists on the class of the target, since the
			// target may not contain relations of the type to be moved.
			// if so try to add it to the original rolename
			if (Objects.nonNull(target.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(_containedRolename))) {
				removeObjectFromRelation(element, currentContainedRolename, parent);
				target.refAddToReference(_containedRolename, element);
			}
		} else { // otherwise, search for a valid rolename which can contain the current element
			// Roles can differ across the selection, so each such element gets its own role and
			// stays put if none fits.
			String containedRolename = canBeAdded(element, _containedRolename, target);
			if (containedRolename != null) {
				removeObjectFromRelation(element, currentContainedRolename, parent);
				target.refAddToReference(containedRolename, element);
			}
		}
	}

	private void handlePropagation(MDFObject element, MDFObject target) {
		MDFObject propagatedByNewObject = _propagationDependencies.get(element);
		String oldContainedRoleName = element.mdfGetImmediateCompositeAttribute();

		MDFObject oldParent = (MDFObject) element.refImmediateComposite();

		MDFObject newParent = null;
		// Without a config, propagated elements are never relocated.
		if(_moveConfig != null)
			newParent = (MDFObject) _moveConfig.getParentForPropagatedElement(element, propagatedByNewObject, target);
		if (newParent != null && oldParent != newParent) {
			String containedRoleName = canBeAdded(element, oldContainedRoleName, newParent);

			if (containedRoleName != null) {
				removeObjectFromRelation(element, oldContainedRoleName, oldParent);
				newParent.refAddToReference(containedRoleName, element);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void removeObjectFromRelation(RefObject element, String roleName, RefObject parent) {
		if (parent == null) {
			// in case the mother/parent was deleted before
			return;
		}

		final Object value = ((MDFObject) parent).mdfGetValue(roleName);
		if (value instanceof Collection) {
			((Collection<RefObject>) value).remove(element);
		} else {
			// set an empty Element, empty collections are not possible.
			((MDFObject) parent).refAddToReference(roleName, null);
		}
	}

	@Override
	public List<MDFObject> getCreatedElements() {
		// there are no newly created elements in a move
		return null;
	}

	@Override
	public void setConfig(IGModelTransferConstrains moveConfig) {
		_moveConfig = moveConfig;
	}

	@Override
	public void setPostActions(IGCopyMovePostActions[] postActions) {
		_postActions = postActions;
	}

	@Override
	public void setIsImport(boolean isImport) {
		_isImport = isImport;
	}

	@Override
	public void setImportPartly(boolean isImportPartly) { /* Do nothing! */ }

	@Override
	public List<String> getUUIDsOfElementsInTransfer() {
		List<String> result = new ArrayList<>();
		for (MDFObject mdf : _selectedObjectsToMove) {
			result.add(mdf.getUUID());
		}

		// A snapshot copy; later changes to the selection do not show in it.
		return Collections.unmodifiableList(result);
	}

	public List<MDFObject> getSelectedObjectsToMove() {
		// A read-only view of the live list, so it becomes empty after paste.
		return Collections.unmodifiableList(_selectedObjectsToMove);
	}

	@Override
	public void setIsFileMode(boolean isFileConnection) {
		// do nothing
	}

	@Override
	public void setIsCreateNewUUID(boolean createNewUuid) {
		// do nothing
	}

	@Override
	public MDFOutermostPackage getOrigOutermostPackage() {
		// Null for an empty selection, which includes any time after paste.
		if(_selectedObjectsToMove != null && !_selectedObjectsToMove.isEmpty()){
			return _selectedObjectsToMove.iterator().next().mdfGetOutermostPackage();
		}
		return null;
	}
}
