package vi.mdf.nodsl.modeling.util.container;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.log.Log;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

public class MContainerUtil
{
	/**
	 * Returns the deepest container that is either of the two or an ancestor of both. Returns null
	 * if either argument is null or the two chains share no ancestor.
	 */
	public static MContainer<?> findNearestCommonParentContainer(MContainer<?> container1, MContainer<?> container2)
	{
		if (container1 == null || container2 == null)
		{
			return null;
		}

		if(container1 == container2)
		{
			return container1;
		}
		
		// These direct checks must come before the loop. The loop starts one level up, so with
		// container1 above container2 it would return container1's parent instead of container1.
		if(isParentOf(container1, container2))
		{
			return container1;
		}
		if(isParentOf(container2, container1))
		{
			return container2;
		}
		
		MContainer<?> commonParentCandidate1 = container1.mdfGetParentContainer();
		MContainer<?> commonParentCandidate2 = container2.mdfGetParentContainer();

		// Both chains climb one level per pass. A candidate from one chain is an ancestor of the
		// other start container only once it is a common ancestor. The first hit is therefore the
		// nearest one. Stopping when either chain runs out is enough, because by then every
		// ancestor on that side has been tried.
		while (commonParentCandidate1 != null && commonParentCandidate2 != null)
		{
			if(isParentOf(commonParentCandidate1, container2))
			{
				return commonParentCandidate1;
			}
			if(isParentOf(commonParentCandidate2, container1))
			{
				return commonParentCandidate2;
			}
			
			
			commonParentCandidate1 = commonParentCandidate1.mdfGetParentContainer();
			commonParentCandidate2 = commonParentCandidate2.mdfGetParentContainer();
		}

		return null;
	}

	/**
	 * Strict ancestry: a container is never its own parent. A null potentialParent yields false; a
	 * null potentialChild throws.
	 */
	public static boolean isParentOf(MContainer<?> potentialParent, MContainer<?> potentialChild)
	{
		MContainer<?> currentParent = potentialChild.mdfGetParentContainer();
		while (currentParent != null)
		{
			if (currentParent == potentialParent)
			{
				break;
			}
			currentParent = currentParent.mdfGetParentContainer();
		}

		if (currentParent != null)
		{
			return true;
		}

		return false;
	}

	/**
	 * Depth-first over startContainer and its whole subtree. Each container adds at most one
	 * element, and the set drops duplicates.
	 */
	public static void collectElementByTypeUUID(MContainer<?> startContainer, String typeUUID, Set<MDFObject> result)
	{
		MDFObject mdfObject = startContainer.mdfGetElementByTypeUUID(typeUUID);
		if(mdfObject != null)
		{
			result.add(mdfObject);
		}
		
		for (MContainer<?> childContainer : (Collection<MContainer<?>>)startContainer.mdfGetChildContainer())
		{
			collectElementByTypeUUID(childContainer, typeUUID, result);
		}
	}
	
	/**
	 * create the path list which indicates the container path from child to
	 * parent without consideration of local reuse sequence of parent.
	 * 
	 * Restriction: Do not call if parent is not a parent of child
	 * 
	 * @param child
	 * @param parent
	 * @return
	 */
	public static List<Integer> createLRSPath(MContainer<?> child, MContainer<?> parent)
	{
		// possible trouble if there are to root objects in the child hierarchy
		// ->
		// can only be circumvented by checking if there is such a root "trap"
		if (child.mdfGetParentContainer() == null)
		{
			// A root child yields only its own sequence, whatever parent was passed.
			return Collections.singletonList(child.mdfGetLocalReuseSequence());
		}

		List<Integer> lrsPath = new ArrayList<>();

		MContainer<?> current = child;
		while (current != parent)
		{
			// if there is no parent and the current != the searched parent.
			if (current == null)
			{
				// If parent is not on the chain, this falls back to the same single-element path
				// as the root case instead of failing.
				return Collections.singletonList(child.mdfGetLocalReuseSequence());
			}
			lrsPath.add(current.mdfGetLocalReuseSequence());
			current = current.mdfGetParentContainer();
		}
		// Collected child first, then reversed to read top-down, excluding parent's own sequence.
		// Example: P → A(2) → B(5) with child B gives [2, 5].
		Collections.reverse(lrsPath);
		return lrsPath;

	}
	
	
	/**
	 * True only if each object matches its reuse level by level up to the given container type.
	 */
	public static boolean hasSameReusePath(MDFObject sourceObject, MDFObject reuseOfSource, MDFObject targetObject, MDFObject reuseOfTargetObject, MContainerType<?> nearestcommenParentContainerType)
	{
		MContainer<?> containerOfSource = sourceObject.mdfGetMDFContainer();
		MContainer<?> containerOfReuseSource = reuseOfSource.mdfGetMDFContainer();
		
		MContainer<?> containerOfTarget = targetObject.mdfGetMDFContainer();
		MContainer<?> containerOfReuseTarget = reuseOfTargetObject.mdfGetMDFContainer();
		
		if( hasSameReusePath(containerOfSource, containerOfReuseSource, nearestcommenParentContainerType) &&
			hasSameReusePath(containerOfTarget, containerOfReuseTarget, nearestcommenParentContainerType)
			)
		{
			return true;
		}
		return false;
	}

	/**
	 * Climbs both chains together while the type and the local reuse sequence match at each level.
	 * It succeeds only when both reach the target type at the same step. If one reaches it alone,
	 * the depths differ.
	 */
	private static boolean hasSameReusePath(MContainer<?> containerOfObject, MContainer<?> containerOfReusedObject, MContainerType<?> nearestcommenParentContainerType)
	{
		
		MContainerType<?> containerTypeOfObject = containerOfObject.mdfGetContainerType();
		MContainerType<?> containerTypeOfReusedObject = containerOfReusedObject.mdfGetContainerType();
		
		if(containerTypeOfObject == nearestcommenParentContainerType && containerTypeOfReusedObject == nearestcommenParentContainerType)
		{
			return true;
		}
		
		if(containerTypeOfObject == nearestcommenParentContainerType || containerTypeOfReusedObject == nearestcommenParentContainerType)
		{
			return false;
		}
		
		if((containerTypeOfObject == containerTypeOfReusedObject) && 
		   (containerOfObject.mdfGetLocalReuseSequence() == containerOfReusedObject.mdfGetLocalReuseSequence()))
		{
			MContainer<?> parentContainerOfObject = containerOfObject.mdfGetParentContainer();
			// Running out of parents before reaching the target type is logged and counts as a
			// mismatch.
			if(parentContainerOfObject == null)
			{
				if (containerOfObject.mdfGetRoot() == null)
				{
					Log.errorMessage("Container {0} has no root and no parent container - can not evaluate if reuses are correct", containerOfObject.getUUID());
					return false;
				}
				Log.errorMessage("Container {0} with root {1} has no parent container - can not evaluate if reuses are correct", containerOfObject.getUUID(), containerOfObject.mdfGetRoot().getUUID());
				return false;
			}
			MContainer<?> parentContainerOfReusedObject = containerOfReusedObject.mdfGetParentContainer();
			if(parentContainerOfReusedObject == null)
			{
				if (containerOfReusedObject.mdfGetRoot() == null)
				{
					Log.errorMessage("Container {0} has no root and no parent container - can not evaluate if reuses are correct", containerOfReusedObject.getUUID());
					return false;
				}
				Log.errorMessage("Container {0} with root {1} has no parent container - can not evaluate if reuses are correct", containerOfReusedObject.getUUID(), containerOfReusedObject.mdfGetRoot().getUUID());
				return false;
			}
			return hasSameReusePath(parentContainerOfObject, parentContainerOfReusedObject, nearestcommenParentContainerType);
			
		}
		return false;
	}

	public static void checkConsistencyOfReuses(MDFObject vo1)
	{
		Set<MDFObject> reUsesOfObject = MDFObjectUtil.getReUsesOfObject(vo1, false);
		checkConsistencyOfReuses(vo1, reUsesOfObject);
	}

	/**
	 * Only container types are compared. The first mismatch throws, and an empty collection
	 * passes.
	 */
	public static void checkConsistencyOfReuses(MDFObject vo1, Collection<? extends MDFObject> reUsesOfObject)
	{
		MContainer<?> containerMaster = vo1.mdfGetMDFContainer();
		for (MDFObject vo2 : reUsesOfObject)
		{
			MContainer<?> containerReuse = vo2.mdfGetMDFContainer();
			boolean isEqualTo = containerMaster.mdfGetContainerType() == containerReuse
					.mdfGetContainerType();
			if (!isEqualTo)
			{
				throw new MDFRuntimeException("ContainerStructure of reuses is not correct.");
			}
		}
	}
	
	/**
	 * Keeps the container's current sequence if no other same-type sibling uses it; otherwise the
	 * result is one above the highest in use.
	 */
	public static <T extends MDFObject> int calculateNewLocalReuseSequenceIfActualLRSIsAlreadyUsed(MContainer<T> container)
	{
		MContainerType<T> containerType = container.mdfGetContainerType();
		MContainer<?> parentContainer = container.mdfGetParentContainer();
		return calculateFreeLocalReuseSequence(containerType, parentContainer,
				container, container.mdfGetLocalReuseSequence());

	}

	/**
	 * suggest a new, save reusesequence according to the specified container
	 * type (all instances have the same type) in the specified parent.
	 * The new reusesequence is guaranteed to be not used by the parent's child nodes (reuse container).
	 * The given containerToIgnore is exempted from the check and the root is exempted from the check as well
	 * 
	 * @param containerType
	 * @param parentContainer
	 * @return
	 */
	public static <T extends MDFObject> int calculateNewLocalReuseSequence(MContainerType<T> containerType, MContainer<?> parentContainer, MContainer<?>containerToIgnore)
	{
		// -1 is never kept, so the result is always highest used + 1, or 0 when no sibling of the
		// type exists.
		return calculateFreeLocalReuseSequence(containerType, parentContainer, containerToIgnore, -1);
	}

	/**
	 * calculate a free local reuse sequence. If localReuseSequence is not negative
	 * and not used by another container of the type, it is returned again;
	 * otherwise the highest used local reuse sequence plus one is returned.
	 * 
	 * @param containerType
	 * @param parentContainer
	 * @return
	 */
	private static <T extends MDFObject> int calculateFreeLocalReuseSequence(MContainerType<T> containerType, MContainer<?> parentContainer, MContainer<?>containerToIgnore, int localReuseSequence)
	{
		int newLRSCanidate = localReuseSequence;
		// With a null type, the given sequence comes back unchanged; from
		// calculateNewLocalReuseSequence that is -1.
		if (containerType != null)
		{
			Collection<MContainerInstance<T>> instances = containerType.mdfGetInstances();
			Collection<MContainer<?>> childContainers = Collections.emptyList();
			if (parentContainer != null)
			{
				childContainers = parentContainer.mdfGetChildContainer();
			}
			// Iterates whichever collection is smaller. Both branches apply the same rule and give
			// the same result.
			if (instances.size() < childContainers.size())
			{
				newLRSCanidate = calculateFreeLocalReuseSequenceViaReuseContainer(containerToIgnore, localReuseSequence, instances, childContainers);

			} else
			{
				newLRSCanidate = calculateFreeLocalReuseSequenceViaChildContainer(containerType, containerToIgnore, localReuseSequence, childContainers);
			}
		}
		return newLRSCanidate;
	}

	private static int calculateFreeLocalReuseSequenceViaChildContainer(MContainerType<?> containerType, MContainer<?> containerToIgnore, int oldLocalReuseSequence, Collection<MContainer<?>> childContainers)
	{
		// Seeded with the old value, so the result is never below it. Example: old 4 with siblings
		// 1 and 4 gives 5; old 4 with siblings 1 and 2 gives 4.
		int highestFoundLRS = oldLocalReuseSequence;
		boolean isOldLRSUnique = true;
		for (MContainer<?> childContainer : childContainers)
		{
			if (skipContainer(childContainer,containerToIgnore)) continue;
			
			// skip all containers which do not have the searched containertype
			if (containerType == childContainer.mdfGetContainerType())
			{
				int lrsCandidate = childContainer.mdfGetLocalReuseSequence();
				if (lrsCandidate == oldLocalReuseSequence)
				{
					isOldLRSUnique = false;
				}
				highestFoundLRS = Math.max(lrsCandidate, highestFoundLRS);
			}
		}
		if (isOldLRSUnique && oldLocalReuseSequence >= 0)
		{ // old lrs is unique - so take this one again
			return oldLocalReuseSequence;
		}
		return highestFoundLRS + 1;
	}

	private static <T extends MDFObject> int calculateFreeLocalReuseSequenceViaReuseContainer(
			MContainer<?> containerToIgnore,
			int oldLocalReuseSequence,
			Collection<MContainerInstance<T>> instances,
			Collection<MContainer<?>> childContainers)
	{
		int highestFoundLRS = oldLocalReuseSequence;
		boolean isOldLRSUnique = true;
		for (MContainerInstance<?> mContainerInstance : instances)
		{
			if (skipContainer(mContainerInstance, containerToIgnore)) continue;
			
			//filter instances to include only instances in the given elements context
			if(childContainers.contains(mContainerInstance))
			{
				int lrsCandidate = mContainerInstance.mdfGetLocalReuseSequence();
				if (lrsCandidate == oldLocalReuseSequence)
				{
					isOldLRSUnique = false;
				}
				highestFoundLRS = Math.max(lrsCandidate, highestFoundLRS);
			}
		}
		if (isOldLRSUnique && oldLocalReuseSequence >= 0)
		{ // old lrs is unique - so take this one again
			return oldLocalReuseSequence;
		}
		return highestFoundLRS + 1;
	}

	/**
	 * Skips the ignored container and every container sharing its root; a null containerToIgnore
	 * skips nothing. Comparison uses equals.
	 */
	private static boolean skipContainer(MContainer<?> containerToCheck, MContainer<?> containerToIgnore)
	{
		if(containerToIgnore == null)
		{
			// skip no container
			return false;
		}
		
		if(containerToCheck.equals(containerToIgnore))
		{
			return true;
		}
		
		MDFObject root = containerToIgnore.mdfGetRoot();
		if(root == null)
		{
			return false;
		}
		// skip all containers with the same root element (e.g. a container is loaded
		// twice into the same instance diagram)
		if (root.equals(containerToCheck.mdfGetRoot()))
		{
			return true;
		}
		return false;
	}
	
}
