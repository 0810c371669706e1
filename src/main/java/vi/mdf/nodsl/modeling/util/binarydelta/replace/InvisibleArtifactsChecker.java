package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.mdf.exception.InvisibleChildrenException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltamodel;

/**
 * Simple utility class for checking the visibility of certain {@link MDFObject}s.
 */
public class InvisibleArtifactsChecker
{

	/**
	 * Checks whether certain {@link MDFObject}s of the {@link MDFOutermostPackage} are visible to
	 * the current user. If not an {@link InvisibleChildrenException} will be thrown that contains
	 * the invisible parents.
	 * 
	 * @param outermostPackage the package to check
	 * @param deltaModel the corresponding delta model
	 * 
	 * @throws InvisibleChildrenException if invisible elements have been detected for transforming
	 *             the model
	 */
	public void checkForInvisibleArtifacts(MDFOutermostPackage outermostPackage, MDFDeltamodel deltaModel)
			throws InvisibleChildrenException
	{
		// Keys are the created, changed or UUID-changed elements found in the package; values are
		// their direct containers.
		Map<MDFObject, MDFObject> childToParent = new HashMap<>();
		// Collection runs with authority management disabled; hasReadAccess is only evaluated in
		// the second block, with it enabled. Keep this order.
		try (MDFAutoCloseable state = ((IInternalMDFOutermostPackage) outermostPackage)
				.execWithAuthorityManagementDisabled())
		{
			// UUIDs that the package does not resolve are skipped.
			collectArtifacts(outermostPackage, childToParent, deltaModel.getUUIDsOfCreatedObjects());
			collectArtifacts(outermostPackage, childToParent, deltaModel.getUUIDsOfChangedObjects());
			collectArtifacts(outermostPackage, childToParent, deltaModel.getChangedUUIDMap().values());

		}
		try (MDFAutoCloseable state = ((IInternalMDFOutermostPackage) outermostPackage)
				.execWithAuthorityManagementEnabled())
		{
			Set<MDFObject> invisibleChildren = findInvisibleChildren(childToParent);

			if(!invisibleChildren.isEmpty())
			{
				// Only entries the user can read are kept in the exception.
				invisibleChildren.removeIf(child -> !child.hasReadAccess());
				throw new InvisibleChildrenException(invisibleChildren);
			}
		}
	}

	/**
	 * Checks which {@link MDFObject}s are invisible to the current user. It translates the given
	 * map where the key is an invisible child and the value its parent and converts it in a seperate
	 * set of invisible parents without children
	 * 
	 * @param childToParent map containing the direct parent of an invisible child
	 * @return seperate set of invisible parents without children
	 */
	private Set<MDFObject> findInvisibleChildren(Map<MDFObject, MDFObject> childToParent)
	{
		Set<MDFObject> invisibleChildren = new HashSet<>();
		for(Map.Entry<MDFObject, MDFObject> childToParentEntry : childToParent.entrySet())
		{
			// An unreadable element is reported through its container. A readable element is
			// reported itself when it holds invisible contents.
			if(!childToParentEntry.getKey().hasReadAccess())
			{
				invisibleChildren.add(childToParentEntry.getValue());
			}
			else if(childToParentEntry.getKey().mdfContainsInvisbleElementContents())
			{
				invisibleChildren.add(childToParentEntry.getKey());
			}
		}
		return invisibleChildren;
	}

	/**
	 * Collects the direct parent of all given {@link MDFObject}s.
	 * 
	 * @param outermostPackage the package which contains the objects
	 * @param childToParent result map
	 * @param changedObjects a collection of uuids
	 */
	private void collectArtifacts(MDFOutermostPackage outermostPackage, Map<MDFObject, MDFObject> childToParent,
			Collection<String> changedObjects)
	{
		for(String uuid : changedObjects)
		{

			MDFObject mdfObject = outermostPackage.getElementByUUID(uuid);
			if(mdfObject != null)
			{
				// An element listed in several UUID collections is stored once, because put
				// replaces the earlier entry.
				childToParent.put(mdfObject, mdfObject.refImmediateComposite());
			}
		}
	}

}
