/*
 * Gives objects whose composed UUID has no branch a branch part, if the adapter was built with
 * branch support. Root objects get the default branch, and other objects copy their root's branch.
 * The first loop computes new UUIDs into a map, and the second loop writes them and registers any
 * unnamed branch with the package.
 */
package vi.mdf.nodsl.modeling.util.uuid;

import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.ComposedUUIDUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

public class BranchUUIDAdapter extends AbstractUUIDAdapter
{
	/**
	 * When this is false, adaptUUIDs changes nothing and still returns OK.
	 */
	private boolean _hasBranchSupport;
	
	public BranchUUIDAdapter(boolean hasBranchSupport)
	{
		_hasBranchSupport = hasBranchSupport;
	}

	@Override
	public IStatus adaptUUIDs(Collection<MDFObject> objectsToAdapt)
	{
		if(_hasBranchSupport)
		{
			Map<MDFObject, ComposedUUID> object2NewUUID = new HashMap<>();
			for(MDFObject mdfObject : objectsToAdapt)
			{
				// Objects whose package lacks reusable-container support keep their UUID.
				if(!mdfObject.mdfGetOutermostPackage().hasReusableContainerSupport())
				{
					continue;
				}

				String uuid = mdfObject.getUUID();
				ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
				
				// Объект UUID уже содержит ветку, не нужно далее адаптировать.
				if(composedUUID.getBranchUUID() != null)
				{
					continue;
				}
				
				// A null branch argument asks the utility for its default branch.
				if(composedUUID.isRoot())
				{
					// Строим UUID с веткой по умолчанию
					ComposedUUIDUtil.adaptComposedUUIDForBranchSupport(composedUUID, null);
				}
				else
				{
					// The root's UUID is read as it was before this call, because writes happen
					// only in the second loop. So a child whose root gains a branch in this same
					// run is skipped this time.
					MDFObject root = mdfObject.mdfGetMDFContainer().mdfGetRoot();					
					ComposedUUID rootUUID = ComposedUUIDParser.parseComposedUUID(root.getUUID());
					String rootBranch = rootUUID.getBranchUUID();
					if(rootBranch == null)
					{
						// У корня нет ветки, объект пропускается.
						continue;
					}
					
					// Строим UUID с веткой, как у корня
					ComposedUUIDUtil.adaptComposedUUIDForBranchSupport(composedUUID, rootBranch);
				}

				// Only UUIDs whose text actually changed are queued for writing.
				String newUUID = composedUUID.toString();
				if(!uuid.equals(newUUID))
				{
					object2NewUUID.put(mdfObject, composedUUID);
				}
			}
			
			for(Map.Entry entry : object2NewUUID.entrySet())
			{
				MDFObject mdfObject = (MDFObject)entry.getKey();
				ComposedUUID composedUUID = (ComposedUUID)entry.getValue();
				String newUUID = composedUUID.toString();
				((InternalMDFObject)mdfObject).mdfInternalSetUUID(newUUID);
				
				MDFOutermostPackage outermost = mdfObject.mdfGetOutermostPackage();
				
				
				// A branch with no name in the package is registered under the name "-".
				if(outermost.getBranchName(composedUUID.getBranchUUID()) == null)
				{
					outermost.addBranchUuid2Name(composedUUID.getBranchUUID(), "-");
				}
			}
		}

		// Every path returns the OK status.
		return Status.OK_STATUS;
	}

}
