package vi.mdf.nodsl.modeling.util.container;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.utilities.Pair;
import aquintos.utilities.collections.IMultiValueMap;
import aquintos.utilities.collections.MultiValueSetMap;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;

public class MDFContainerUtil 
{
	/**
	 * Checks the source's own root first, then the parallel parent chain. The root must be a
	 * GMDObject or the cast throws.
	 */
	public static boolean isCheckOutOrSameReusedParentIsCheckedOut(MContainer<?> source, MContainerInstance<?> reuse)
	{
		if (((GMDObject)source.mdfGetRoot()).isCheckedout()) 
		{
			return true;
		}
		return isSameReusedParentIsCheckedOut(source, reuse);
	}
	
	/**
	 * For the given model element determine the set of reuses that need to be synced on replace with model revision.
	 * This set includes the actual element and all reuses that are by direct reuse or reuse of reuse children of the parent element.
	 * 
	 * This might not be working correctly if the reuse of the actual element is a sub reuse in the reuse structure!
	 * E.g. A1 - A2 - A1' -> A1'
	 * @param <T_Result>
	 * @param mdfObject
	 * @return
	 */
	public static<T_Result extends MDFObject> Set<T_Result> collectReusesToSyncAtReplaceWithRevision(T_Result mdfObject, boolean includeSelf)
	{
		Set<T_Result> reUsesOfObject = MDFObjectUtil.getReUsesOfObject(mdfObject, false, true);
		Set<T_Result> returnSet = new HashSet<>();
		
		for (T_Result reuse : reUsesOfObject)
		{
			if(isSameReusedParentIsCheckedOut(mdfObject.mdfGetMDFContainer(), reuse.mdfGetMDFContainer()))
			{
				returnSet.add(reuse);
			}
		}

		// Self is added after filtering, so it is present even when it would fail the check.
		if(includeSelf)
		{
			returnSet.add(mdfObject);
		}
		
		return returnSet;
	}
	
	/**
	 * Walks both chains upward in step while the parents differ, share a container type, and the
	 * current levels share a local reuse sequence. Only roots on the source side are tested. It
	 * stops with false as soon as the chains meet in one parent or diverge.
	 */
	public static boolean isSameReusedParentIsCheckedOut(MContainer<?> source, MContainer<?> reuse)
	{
		MContainer<?> currentSource = source;
		MContainer<?> currentReuse = reuse;
		MContainer<?> currentSourceParent = currentSource.mdfGetParentContainer();
		MContainer<?> currentReuseParent = currentReuse.mdfGetParentContainer();
		
		while(currentSourceParent != null && 
			  currentReuseParent != null && 
			  currentSourceParent != currentReuseParent &&
			  currentSourceParent.mdfGetContainerType() == currentReuseParent.mdfGetContainerType() &&
			  (currentSource.mdfGetLocalReuseSequence() == currentReuse.mdfGetLocalReuseSequence())
				  )
		{
			if(((GMDObject) currentSourceParent.mdfGetRoot()).isCheckedout())
			{
				return true;
			}
			currentSource = currentSourceParent;
			currentReuse = currentReuseParent;
			
			currentSourceParent = currentSource.mdfGetParentContainer();
			currentReuseParent = currentReuse.mdfGetParentContainer();
		}
		return false;
	}
	
	public static final Set<MDFObject> collectReusesToSync(MDFObject versionObject)
	{
		Set<MDFObject> result = new HashSet<>();
		result.add(versionObject);
		// Assumes the object sits in an MContainerInstance; otherwise the cast throws. The version
		// object is always in the result.
		MContainerInstance<?> containerInstance = (MContainerInstance<?>) versionObject.mdfGetMDFContainer();
		
		for(MContainerInstance<?> reusedContainer : containerInstance.mdfGetContainerType().mdfGetInstances())
		{
			if (isCheckOutOrSameReusedParentIsCheckedOut(containerInstance, reusedContainer)) 
			{
				result.add(reusedContainer.mdfGetRoot());
			}
		}
		return result;
	}
	
	/**
	 * Collect existing reuses for the given mdf object with a checked out instance that are possibly inconsistent after a reuse.
	 * 
	 * @param mdfObject
	 * @return
	 */
	public static IMultiValueMap<MDFObject, MDFObject> collectReusesWithCheckedOutInstances(MDFObject mdfObject)
	{
		// Maps each reuse to checked-out instances found under it. Such an instance has a
		// container type shared with the object's own checked-out instances but sits in a
		// different container. The map is empty if the object is not reused or has no checked-out
		// instance.
		IMultiValueMap<MDFObject, MDFObject> reuse2CheckedOutInstances = new MultiValueSetMap<>();
		
		if(!MDFObjectUtil.isReUsed(mdfObject))
		{
			return reuse2CheckedOutInstances;
		}
		
		Pair<Set<MContainerType<?>>, Set<MContainer<?>>> containerInfos = collectContainerInfosOfCheckedOutInstances(mdfObject);
		
		if(containerInfos.getValue1().isEmpty())
		{
			return reuse2CheckedOutInstances;
		}
		
		Collection<MDFObject> reuses = MDFObjectUtil.getReUsesOfObject(mdfObject, false, false, false, MDFObject.class);
		for (MDFObject reuse : reuses)
		{
			// Reuses whose parallel parent chain is already checked out are skipped.
			if(!isSameReusedParentIsCheckedOut(mdfObject.mdfGetMDFContainer(), reuse.mdfGetMDFContainer()))
			{
				collectProblematicInstances(reuse, containerInfos, reuse2CheckedOutInstances);
			}
		}
		
		return reuse2CheckedOutInstances;
	}

	/**
	 * Returns the container types and instances of checked out instances of the given object.
	 * @param object
	 * @return
	 */
	private static Pair<Set<MContainerType<?>>, Set<MContainer<?>>> collectContainerInfosOfCheckedOutInstances(MDFObject object)
	{
		Set<MContainerType<?>> containerTypesOfCheckedOutInstances = new HashSet<>();
		
		Set<MContainer<?>> containerInstancesOfCheckedOutInstances = new HashSet<>();
		
		// Value1 holds the container types, Value2 the containers themselves.
		Pair<Set<MContainerType<?>>, Set<MContainer<?>>> result = new Pair<Set<MContainerType<?>>, Set<MContainer<?>>>(containerTypesOfCheckedOutInstances, containerInstancesOfCheckedOutInstances);
		
		for (MDFReference instanceOfReference : object.mdfReferences(MDFReferenceIteratorKind.INSTANCE_OF, false)) 
		{
			for (MDFObject instance : instanceOfReference) 
			{
				if(((GMDObject)instance).isCheckedout())
				{
					MContainer<?> container = instance.mdfGetMDFContainer();
					containerInstancesOfCheckedOutInstances.add(container);
					containerTypesOfCheckedOutInstances.add(container.mdfGetContainerType());
				}
			}
		}
		return result;
	}
	
	/**
	 * Collect checked out instances that are possibly inconsistent after a reuse.
	 * @param reuse
	 * @param containerInfos
	 * @param reuse2CheckedOutInstances
	 */
	private static void collectProblematicInstances(MDFObject reuse, Pair<Set<MContainerType<?>>, Set<MContainer<?>>> containerInfos, IMultiValueMap<MDFObject, MDFObject> reuse2CheckedOutInstances)
	{
		for (MDFReference instanceOfReuse : reuse.mdfReferences(MDFReferenceIteratorKind.INSTANCE_OF, false)) 
		{
			for (MDFObject instance : instanceOfReuse) 
			{
				MContainer<?> container = instance.mdfGetMDFContainer();
				if(((GMDObject)instance).isCheckedout() && containerInfos.getValue1().contains(container.mdfGetContainerType()))
				{
					if(!containerInfos.getValue2().contains(container))
					{
						reuse2CheckedOutInstances.put(reuse, instance);
					}
				}
			}
		}
	}
}
