package com.elredor.generalStore.utilities.mofmodel;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.log.Log;
import aquintos.utilities.Pair;
import aquintos.utilities.collections.Generifier;
import aquintos.utilities.collections.IEstimatedSize;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.UUIDFactory;
import com.elredor.generalStore.model.GMDObject;
import com.vector.annotations.obfuscation.Keep;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefObject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

@Keep
public class MDFObjectUtil
{
	private static IStatus checkArtifactForInitialRevisionAndVariant(final MDFObject artifact)
	{
		if(artifact != null && artifact.getUUID() != null)
		{
			if(!artifact.mdfIsMDFContainerRoot())
				return Status.CANCEL_STATUS;
			
			final ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(artifact.getUUID());
			
			if(parsedUUID.getRevision() == null || parsedUUID.getRevision().isEmpty() ||
					parsedUUID.getBranchUUID() == null)
				return Status.OK_STATUS;
			else
				return new Status(IStatus.WARNING, "unknown", "initial branch and revision existing");
		}
		else
		{
			return Status.CANCEL_STATUS;
		}
	}

	/**
	 * Collects every descendant that is a context freezing point. Checkout status is not tested
	 * here; the caller filters on it.
	 */
	private static List<MDFObject> getCheckedOutContextFreezingPointChildren(final MDFObject parent)
	{
		final List<MDFObject> children = new ArrayList<>();
		getAllChildrenRecursive(parent, children);
		
		final List<MDFObject> contextFreezingPointChildren = new ArrayList<>();
		for (final MDFObject mdfObject : children)
		{
			if(mdfObject.mdfIsContextFreezingPoint())
			{
				contextFreezingPointChildren.add(mdfObject);
			}
		}
		return contextFreezingPointChildren;
	}

	public static MDFObject getContextFreezingPointParent(final MDFObject child)
	{
		// The search starts at the immediate composite, so child itself is never returned. The
		// result is null when no ancestor is a freezing point.
		for(MDFObject parent = child.refImmediateComposite(); parent != null; parent = parent.refImmediateComposite())
		{
			if(parent.mdfIsContextFreezingPoint())
				return parent;
		}
		return null;
	}

	public static void setChildrenContextFreezingPoint(final MDFObject parent, final boolean isContextFreezingPoint)
	{
		final List<MDFObject> contextFreezingPointChildren = getCheckedOutContextFreezingPointChildren(parent);
		for (final MDFObject contextFreezingPointChild : contextFreezingPointChildren)
		{
			if(contextFreezingPointChild.mdfIsCheckedOut())
			{
				contextFreezingPointChild.mdfSetContextFreezingPoint(isContextFreezingPoint);
			}
		}
	}
	
	/**
	 * An object that is not checked out cannot change a freezing-point attribute. Otherwise the
	 * nearest freezing-point ancestor's checkout status decides. Without such an ancestor, the
	 * object's own status decides.
	 */
	public static boolean areContextAttributeChangeable(final MDFObject mdfObject, final String attribute)
	{
		if(mdfObject.mdfIsContextFreezingPointAttribute(attribute) && !mdfObject.mdfIsCheckedOut())
			return false;

		final MDFObject contextFreezingPointParent = getContextFreezingPointParent(mdfObject);
		
		if(contextFreezingPointParent != null)
			return contextFreezingPointParent.mdfIsCheckedOut();
		else
			return mdfObject.mdfIsCheckedOut();
	}
	
	public static void releaseObjectFromReuses(final MDFObject mdfObject, final boolean handleChildContainers)
	{
		// The undo status flag is widened with 32 only for this call. The saved value is put back
		// in the finally block, so the early return and any exception leave the package flag as it
		// was.
		final int objectStatusFlagConsideredForUndo = ((IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage()).getObjectStatusFlagConsideredForUndo();
		((IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage()).addObjectStatusFlagConsideredForUndo(32);
		try
		{
			if(!MDFObjectUtil.isReUsed(mdfObject))	return;
				
			if(handleChildContainers)
			{
				final Collection<MContainer<?>> childContainers = mdfObject.mdfGetMDFContainer().mdfGetChildContainer();
				for (final MContainer<?> childContainer : childContainers)
				{
					// Child containers are released first, each through its own call with its own
					// save and restore of the undo flag, before this object's container type is
					// split.
					MDFObjectUtil.releaseObjectFromReuses(childContainer.mdfGetRoot(), true);
				}
			}
			
			final MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
			
			final MContainer<?> mdfContainer = mdfObject.mdfGetMDFContainer();
			final MContainerType<?> oldContainerType = mdfContainer.mdfGetContainerType();
			final MContainerType<?> newContainerType =	oldContainerType.clone();
			
			/* if oldContainerType Type has no branch we don't have to create artifact with initial branch and revision */
			if(oldContainerType.mdfGetBranch() != null)
			{
				newContainerType.mdfSetBranch(UUIDFactory.createUUID());  // new branch!
				newContainerType.mdfSetRevision("0");
				outermostPackage.addBranchUuid2Name(newContainerType.mdfGetBranch(), "-");
			}
			
			final String newObjectUUID = UUIDFactory.createUUID();
			// The new type's UUID combines a fresh object UUID with the new type's revision and
			// branch. When the old type had no branch, these are the cloned values.
			final ComposedUUID composedUUID = new ComposedUUID(null, newObjectUUID, true, newContainerType.mdfGetRevision(), newContainerType.mdfGetBranch(), -1);
			newContainerType.setUUID(composedUUID.toString());
			
			/* it is the same container type (if branch not changed) but new object and may be a new branch! */
			final Set<MDFObject> reUsesOfObjectSameContext = MDFObjectUtil.getReUsesOfObject(mdfObject, true, true);
			for (final MDFObject reuseInSameContext : reUsesOfObjectSameContext)
			{
				// Each reuse in the same context moves its container instance from the old type to
				// the new one and is unregistered as a reused container. Instances outside that
				// set stay with the old type.
				MContainerInstance<?> containerInstance = (MContainerInstance<?>) reuseInSameContext.mdfGetMDFContainer();
				
				outermostPackage.removeReusedContainer(containerInstance);
				oldContainerType.mdfRemoveInstance(containerInstance);
				
				newContainerType.mdfAddInstance(containerInstance);
			}
			
			// Registration of the new type and the UUID refresh run only after every instance has
			// been moved. All objects held by those containers are then marked checked out.
			outermostPackage.addReusableContainer(newContainerType);
			for (final MDFObject reuseInSameContext : reUsesOfObjectSameContext)
			{
				((InternalMDFObject)reuseInSameContext).mdfUpdateUUIDForContainer(true);
				for (MDFObject contained : reuseInSameContext.mdfGetMDFContainer().mdfGetContained())
					contained.setCheckoutStatus(true);
			}
		}
		finally
		{
			((IInternalMDFOutermostPackage)mdfObject.mdfGetOutermostPackage()).setObjectStatusFlagConsideredForUndo(objectStatusFlagConsideredForUndo);	
		}
	}

	/**
	 * The walk starts at childToCheck itself, so an object counts as on its own path. isParent
	 * starts one level higher and returns false for the same pair.
	 */
	public static boolean isOnPathToRoot(final MDFObject parentToCheck, final MDFObject childToCheck)
	{
		for(MDFObject immediateComposite = childToCheck; 
					  immediateComposite != null; 
					  immediateComposite = immediateComposite.refImmediateComposite())
		{
			if(immediateComposite == parentToCheck)
				return true;
		}
		return false;
	}

	public static List<MDFObject> getAllParentsStableOrder(final MDFObject object)
	{
		final List<MDFObject> thisParents = new ArrayList<>();
		// Parents are listed nearest first, up to the root. getAllParents returns the same objects
		// in an unordered set.
		for(MDFObject parentObject = object.refImmediateComposite(); parentObject != null; parentObject = parentObject.refImmediateComposite())
		{
				thisParents.add(parentObject);
		}
		return thisParents;
	}

	public static Set<MDFObject> getAllParents(final MDFObject object)
	{
		final Set<MDFObject> thisParents = new HashSet<>();
		for(MDFObject parentObject = object.refImmediateComposite(); parentObject != null; parentObject = parentObject.refImmediateComposite())
		{
				thisParents.add(parentObject);
		}
		return thisParents;
	}

	@SuppressWarnings("unchecked")
	public static<T_RefObject extends RefObject> Class<? extends T_RefObject> getInterfaceClass(final T_RefObject refObject)
	{
		if(refObject == null)
			return null;
		
		// Null returns null. A non-null argument must be an MDFObject, or the cast throws.
		return (Class<? extends T_RefObject>) ((MDFObject)refObject).mdfGetInterfaceClass();
	}
	
	public static Map<Boolean, List<RefObject>> getChildrenReferencedInReuseUnit(final MDFReuseUnit reuseUnit)
	{
		final Map<Boolean, List<RefObject>> result = new HashMap<>();
		final Collection<MDFObject> coreArtefacts = reuseUnit.mdfGetReuseUnitCore();
		final Collection<MDFObject> boundaryArtefacts = reuseUnit.mdfGetReuseUnitBoundary();
		
		getChildrenReferencedInReuseUnit(result, coreArtefacts, boundaryArtefacts, true);
		getChildrenReferencedInReuseUnit(result, boundaryArtefacts, coreArtefacts, false);
		
		return result;
	}

	/**
	 * An artefact is added once for every ancestor it has in either collection, so it can appear
	 * more than once. The key is true for core and false for boundary, and it stays absent when
	 * nothing matches.
	 */
	private static void getChildrenReferencedInReuseUnit(final Map<Boolean, List<RefObject>> result, final Collection<MDFObject> iterationArtefacts, final Collection<MDFObject> otherArtefacts, final boolean isCore)
	{
		for (final MDFObject coreArtefact : iterationArtefacts)
		{
			// TODO: use getAllParentsStableOrder() instead
			final Set<MDFObject> allParents = getAllParents(coreArtefact);
			for (final MDFObject mdfObject : allParents)
			{
				if(iterationArtefacts.contains(mdfObject) || otherArtefacts.contains(mdfObject))
				{
					List<RefObject> list = result.get(isCore);
					if(list == null)
					{
						list = new ArrayList<>();
						result.put(isCore, list);
					}
					list.add(coreArtefact);
				}
			}
		}
	}

	public static Set<String> getXmiIdFromObjects(final Collection<? extends MDFObject> objects)
	{
		// The capacity avoids rehashing at the default 0.75 load factor; for example, 30 objects
		// give 30*4/3+1 = 41. Removed objects are skipped, and equal XMI IDs collapse into one
		// entry.
		final Set<String> result = new HashSet<>(objects.size() * 4/3 + 1);
		for (final MDFObject object : objects)
		{
			if(!object.mdfIsRemoved())
				result.add(object.getXMIID());
		}
		return result;
	}

	public static boolean isReusableChild(final MDFObject parent, final MDFObject potentialChild)
	{
		return parent.checkForReuseInHierarchyWithPassedResult(potentialChild);
	}

	public static boolean isParent(final MDFObject parent, final MDFObject child)
	{
		if(MDFObjectUtil.getParentChildHierarchyDifference(parent, child) > 0)
			return true;
		else
			return false;
	}
	
	public static boolean isParent(final MDFObject parent, final MDFObject child, final MDFObject stopPoint)
	{
		if(MDFObjectUtil.getParentChildHierarchyDifference(parent, child, stopPoint) > 0)
			return true;
		else
			return false;
	}

	public static int getParentChildHierarchyDifference(final MDFObject parent, final MDFObject child)
	{
		return getParentChildHierarchyDifference(parent, child, null);
	}

	/**
	 * Counts steps upward from child: the immediate parent gives 1 and the grandparent gives 2.
	 * The result is -1 when parent is not found or when stopPoint is reached first. The parent is
	 * checked before stopPoint, so parent == stopPoint still gives a positive count. A null
	 * stopPoint never matches.
	 */
	public static int getParentChildHierarchyDifference(final MDFObject parent, final MDFObject child, final MDFObject stopPoint)
	{
		int hierarchy = 0;
		for(MDFObject composite = child.refImmediateComposite(); composite != null; composite = composite.refImmediateComposite())
		{
			++hierarchy;
			if(composite == parent)
				return hierarchy;
			else if(composite == stopPoint)
				return -1;
		}
		return -1;
	}

	@Deprecated
	public static<T extends MDFObject> T getParent(final MDFObject child, final Class<T> parentClass)
	{
            return getFirstParentOfExactClass(child, parentClass);
	}

	// TODO: be careful to replace this method with the only possibly right call
        // of method getFirstParentAssignableFromClass() as the code can and will
        // look different this way!
	public static<T extends MDFObject> T getFirstParentOfExactClass(final MDFObject child, final Class<T> parentClass)
	{
		if(child == null)
			throw new IllegalArgumentException("parameter 'child' must not be null");

		if(parentClass == null)
			throw new IllegalArgumentException("parameter 'parentClass' must not be null");

		MDFObject composite;
		// The loop has an empty body and stops at the first composite whose interface class equals
		// parentClass exactly; subtypes are not matched. If none matches, composite is null and
		// the cast returns null.
		for(composite = child.refImmediateComposite();
			composite != null && !composite.mdfGetInterfaceClass().equals(parentClass);
			composite = composite.refImmediateComposite());
		
		return parentClass.cast(composite);
	}
        
        /**
         * Get the first found parent of type 'parentClass' within the containment
         * hierarchy.
         * @param <T> Expected type of the parent.
         * @param child Object within containment hierarchy.
         * @param parentClass Expected parent type.
         * @return First matching parent from containment hierarchy.
         */
        public static<T extends MDFObject> T getFirstParentAssignableFromClass(final MDFObject child, final Class<T> parentClass)
        {
            return child.findFirstParentInHierarchy(parentClass);
        }

        /**
         * Get the first element on the path to the root that is an instance of
         * one of the given types.
         * @param child Object within containment hierarchy.
         * @param parentClasses Possible parent types.
         * @return First matching parent from containment hierarchy.
         */
        public static MDFObject getFirstParentAssignableFromAnyClass(final MDFObject child, final Collection<Class<? extends MDFObject>> parentClasses)
        {
            final Object foundParent = child.pathToRoot().filter(pathElement -> parentClasses.stream().anyMatch(interfaceClass -> interfaceClass.isInstance(pathElement))).findFirst().orElse(null);
            return (MDFObject) foundParent;
        }

	public static String[] getEnumValues(final EnumerationType enumType)
	{
		final List<String> values = Generifier.cast(String.class, enumType.getLabels());
		return values.toArray(new String[values.size()]);
	}

	public static List<Pair<String, String>> getEnumValuesWithNLS(final EnumerationType enumType)
	{
		final String[] values = getEnumValues(enumType);
		final List<Pair<String, String>> nlsValues = new ArrayList<>(values.length);
		for(String value : values)
		{
			final String nlsValue = enumType.refNLSName(value);
			nlsValues.add(new Pair<>(value, nlsValue));
		}
		return nlsValues;
	}

	/**
	 * Find the name of the Relationship between refObjectOne and refObjectTwo.
	 * Returns Pair containing the role names of the association ends where the
	 * first name is the name on the refObjectOne side. If the objects are related
	 * via more than one relationship, it's unspecified which one is returned.
	 * <p>
	 * Should the objects not be related over any relationships 'null' is returned.
	 *
	 * @param refObjectOne object from one side of the relation
	 * @param refObjectTwo object from the other side of the relation
	 * @return  the name of the relationship between refObjectOne and refObjectTwo.
	 * 			Pair containing the role names of the association ends,
	 * 			as one of possibly more names. The first name is the name on the
	 * 			refObjectOne side. 'null' if the objects are unrelated.
	 */
	public static Pair<String, String> getRelationName(final RefObject refObjectOne, final RefObject refObjectTwo)
	{
		final Collection<Pair<String, String>> allRelationNames = getAllRelationNames((MDFObject) refObjectOne, (MDFObject) refObjectTwo);
		if(allRelationNames.isEmpty())
			return null;
		else
			return allRelationNames.iterator().next();
	}

	/**
	 * Find all names of the Relationships between refObjectOne and refObjectTwo.
	 * Returns a collection of Pairs containing the role names of the association ends
	 * where the first name is the name on the refObjectOne side.
	 *
	 * @param objectOne object from one side of the relation
	 * @param objectTwo object from the other side of the relation
	 * @return a collection of names of the relationships between refObjectOne and refObjectTwo.
	 * 			Pairs containing the role names of the association ends, as one of possibly
	 * 			more names. The first name inside the Pair is the name on the refObjectOne
	 * 			side. Empty list, in case there are no names.
	 */
	public static Collection<Pair<String, String>> getAllRelationNames(final MDFObject objectOne, final MDFObject objectTwo)
	{
		final Collection<Pair<String, String>> result = new ArrayList<>();
		// A relation counts only if objectTwo has a feature named by the opposite role and that
		// feature leads back to objectOne. Each pair is ordered as objectOne's role first.
		final MDFRelationInfo[] allRelations = objectOne.mdfGetClass().mdfGetRelationInfos();
		for (final MDFRelationInfo relationInfo : allRelations)
		{
			final String myEnd = relationInfo.getName();
			final String otherSideEnd = relationInfo.getOppositeRoleName();

			final boolean otherObjectHasRoleName = objectTwo.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(otherSideEnd) != null;
			if(otherObjectHasRoleName)
			{
				final Object objectReachedViaReference = getValueFoundInOtherObjectViaReference(objectTwo, objectOne, otherSideEnd);
				if(objectOne.equals(objectReachedViaReference))
				{
					result.add(new Pair<>(myEnd, otherSideEnd));
				}
			}
		}
		return result;
	}

	private static Object getValueFoundInOtherObjectViaReference(final MDFObject objectToBeSearchedIn, final MDFObject objectToBeFound, final String referenceName)
	{
		boolean foundValue = false;

		// Collection values are searched by identity. A single non-null value is returned whatever
		// it is, and the caller compares it with equals.
		Object refOneGetValue = objectToBeSearchedIn.mdfGetValue(referenceName);
		if(refOneGetValue instanceof Collection)
		{
			for (final Object next : (Collection<?>)refOneGetValue)
			{
				if(next == objectToBeFound)
				{
					refOneGetValue = next;
					foundValue = true;
					break;
				}
			}
		}
		else if(refOneGetValue != null)
		{
			foundValue = true;
		}
		return foundValue ? refOneGetValue : null;
	}

	/**
	 * Returns a collection with the relation names. If there are more than one
	 * relation it is separated by a '.'
	 * @param relation name of the relation
	 * @return a list of relations
	 */
	public static List<String> getSeparatedRelationNamesAsChain(final String relation)
	{
		if(relation == null)
			return Collections.emptyList();

		if(relation.indexOf('.') == -1)
			return Arrays.asList(new String[] { relation });

		// split takes a regex, so the dot is quoted. "a.b.c" gives [a, b, c], and trailing empty
		// parts are dropped: "a.b." gives [a, b]. The returned list is fixed-size.
		final String[] splittedRelations = relation.split(Pattern.quote("."));
		return Arrays.asList(splittedRelations);
	}
	
	public static AssociationEnd getExposedEnd(AssociationEnd referenceEnd)
	{
      // Removing the given end leaves the other end(s) of the association, and the first one left
      // is returned. This needs at least one other end, or get(0) throws.
      final Association assoc = (Association) referenceEnd.getContainer();
      List<AssociationEnd> assocEnds = new LinkedList<>();
      addContentsOfType(assoc.getContents(), AssociationEnd.class, assocEnds);
      assocEnds.remove(referenceEnd);
      return assocEnds.get(0);
	}

	private static void addContentsOfType(Collection<Object> sourceCollection, Class type, Collection targetCollection)
	{
		addContentsOfType(sourceCollection, new Class[] {type}, targetCollection);
	}

	private static void addContentsOfType(Collection sourceCollection, Class[] types, Collection targetCollection)
	{
		for (Object sourceObject : sourceCollection)
		{
			for (Class type : types) {
				if (type.isInstance(sourceObject))
					targetCollection.add(sourceObject);
			}
		}
	}

	public static boolean isReusedInSameContext(final MDFObject thisObject, final MDFObject otherObject)
	{
		// Ancestors, including thisObject itself, are keyed by version ID. At the first ancestor
		// of otherObject whose version ID is known, the result is true only if it is the very same
		// object. If no version ID is shared, the result is true.
		final Map<String, MDFObject> thisParents = new HashMap<>();
		MDFObject parentObject;
		for(parentObject = thisObject; parentObject != null; parentObject = parentObject.refImmediateComposite())
		{
				// TODO: shouldn't this be keyed by refID() instead of a version ID.  Consider the last step in reuse
				// TODO: where the object's children are associated with the Context
				thisParents.put(parentObject.mdfGetVersionID(), parentObject);
		}
		for(parentObject = otherObject; parentObject != null; parentObject = parentObject.refImmediateComposite())
		{
			if(thisParents.containsKey(parentObject.mdfGetVersionID()))
			{
				if(thisParents.get(parentObject.mdfGetVersionID()) == parentObject)
					return true;
				else
					return false;
			}
		}
		return true;
	}

	public static boolean isRenameOfBranchAllowed(final MDFObject mdfObject)
	{
		boolean isBranchRenameAllowed = MDFObjectUtil.allowRenameBranch(mdfObject);
		// Every reuse must also allow the rename; one refusal makes the whole result false.
		if(isBranchRenameAllowed && MDFObjectUtil.isReUsed(mdfObject))
		{
			// TODO: potential runtime issue: also available getReUsesOfObject(mdfObject, true). This way, getReUses()
			// is not called!
			for (final MDFObject reuse : MDFObjectUtil.getReUsesOfObject(mdfObject, false))
			{
				if(!MDFObjectUtil.allowRenameBranch(reuse))
				{
					isBranchRenameAllowed = false;
					break;
				}
			}
		}
		return isBranchRenameAllowed;
	}

	private static boolean allowRenameBranch(final MDFObject mdfObject)
	{
		final boolean branchIdIsValid = mdfObject.mdfGetBranch() != null && mdfObject.mdfGetBranch().length() > 0;
		final boolean isValidRevision = "0".equals(mdfObject.mdfGetRevision());
		final boolean isRecreatedLocally = (mdfObject instanceof GMDObject) && ((GMDObject)mdfObject).isRecreatedLocally();
		final boolean isNewObject = mdfObject.refIsNewObject();
		final boolean isNewBranch = mdfObject.isCheckedout() && !mdfObject.mdfIsCheckedOutInDB();

		// Renaming needs a non-empty branch, revision "0", no local recreation, and either a new
		// object or a checkout not yet recorded in the DB.
		if(branchIdIsValid && isValidRevision && !isRecreatedLocally && (isNewObject || isNewBranch))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static boolean isTypeOfRole(MDFObject source, String roleName)
	{
		return source.mdfGetTypeOfRelationNames().contains(roleName);
	}

	public static boolean isComplexType(MDFClass<?> targetClass)
	{
		return targetClass.mdfGetTags().contains(MDFTag.COMPLEX_TYPE);
	}

	public static boolean isComplexType(MDFObject object)
	{
		return isComplexType(object.mdfGetClass());
	}

	public static boolean canBeAddedAsCompositeChild(final MDFObject child, final MDFObject parent)
	{
		if(getParentChildReference(child, parent) != null)
			return true;
		else
			return false;
	}

	public static Reference getParentChildReference(final Class<? extends MDFObject> elementClass, final MDFObject parent)
	{
		final Set<Reference> possibleCompositeReferences = getPossibleCompositeReferences(elementClass, parent);
		if(!possibleCompositeReferences.isEmpty())
		{
			for (final Reference reference : possibleCompositeReferences)
			{
				// The first reference with room wins, in the set's iteration order.
				if(canContainAdditionalArtifact(parent, reference))
					return reference;
			}
		}
		return null;
	}

	public static Reference getParentChildReference(final MDFObject child, final MDFObject parent)
	{
		// Matching uses the child's runtime class.
		return getParentChildReference(child.getClass(), parent);
	}

	public static boolean canContainAdditionalArtifact(final MDFObject source, final Reference reference)
	{
		final MultiplicityType multiplicity = reference.getMultiplicity();
		// An upper bound of -1 means unbounded and always allows more. An upper bound of 1 allows
		// more only while the value is unset. Otherwise the estimated size must stay below the
		// bound: with upper 3, size 2 allows one more and size 3 does not.
		if(multiplicity.getUpper() != -1)
		{
			if(multiplicity.getUpper() == 1)
			{
				final Object refGetValue = source.refGetValue(reference.getName());
				if(refGetValue != null)
				{
					return false;
				}
			}
			else
			{
				final IEstimatedSize collection = (IEstimatedSize) source.refGetValue(reference.getName());
				if(multiplicity.getUpper() <= collection.getEstimatedSize())
				{
					return false;
				}
			}
		}
		return true;
	}

	public static boolean canContainAdditionalArtifact(final MDFObject source, final MDFRelationInfo relationInfo)
	{
		// Multi-valued relations always accept more here; no upper bound is checked.
		if(!relationInfo.isToTargetMultiple())
		{
			final Object value = source.mdfGetValue(relationInfo);
			if(value != null)
				return false;
		}
		return true;
	}
	
	public static Collection<Pair<String, Class<?>>> getTypeOfRoleNames(MDFObject instance, MDFObject type)
	{
		Collection<Pair<String, Class<?>>> roles = new ArrayList<>();
		for (String typeOfRelationName : instance.mdfGetTypeOfRelationNames())
		{
			Class<?> featureType = instance.mdfGetFeatureType(typeOfRelationName);
			// For collection-valued roles, the element type is compared instead of the collection
			// type.
			if(Collection.class.isAssignableFrom(featureType))
				featureType = instance.mdfGetFeatureElementType(typeOfRelationName);
			
			if(featureType.isAssignableFrom(type.getClass()))
				roles.add(new Pair<>(typeOfRelationName, featureType));
		}
		return roles;
	}
	
	@SuppressWarnings("unchecked")
	public static void assignTypeToInstance(MDFObject instance, MDFObject type, String typeOfRoleName)
	{
		// A collection role gets type added once and never twice. A single-valued role is
		// overwritten. A null role name only logs and leaves instance unchanged.
		if(typeOfRoleName != null)
		{
			Object value = instance.mdfGetValue(typeOfRoleName);
			if(value instanceof Collection)
			{
				if(!((Collection<?>) value).contains(type))
					((Collection<MDFObject>)value).add(type);
			}
			else
			{
				instance.mdfSetValue(typeOfRoleName, type);
			}
		}
		else
		{
			Log.errorMessage("Cannot identify typeOf role name! Instance: {0} Type: {1}",
					new Object[] { instance.getUUID(), type.getUUID() });
		}
	}
}
