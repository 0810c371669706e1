/*
 * Builds a map from each type UUID to the set of objects of that type in one pass over every
 * object in the outermost package's UUID map, reporting one unit of progress per object. If the
 * monitor is cancelled, the method returns null instead of a partial map. The overload without a
 * monitor uses a NullProgressMonitor.
 */
package vi.mdf.nodsl.modeling.util.container;

import com.elredor.generalStore.utilities.mofmodel.Messages;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

public class MDFObjectCacheBuilder
{
	public static Map<String, Set<MDFObject>> createTypeUUIDToArtifactsCache(MDFOutermostPackage outermostPackage, IProgressMonitor monitor)
	{
		Map<String, Set<MDFObject>> cache = new HashMap<String, Set<MDFObject>>();
		Map<String, MDFObject> uuid2mdfObject = outermostPackage.getUUID2MDFObject();
		Collection<MDFObject> values = uuid2mdfObject.values();
		int size = values.size();
		SubMonitor progress = SubMonitor.convert(monitor, size);
		progress.subTask(Messages.getString("MDFObjectUtil.buildingCache"));
		
		for (MDFObject mdfObject : values)
		{
			String typeUUID = mdfObject.mdfGetTypeUUID();
			// The first object of a type creates its set, and later objects are added to it; for
			// example, three objects of type T give one entry, T mapped to a set of three.
			if(cache.containsKey(typeUUID))
			{
				Set<MDFObject> set = cache.get(typeUUID);
				set.add(mdfObject);
			}
			else
			{
				Set<MDFObject> set = new HashSet<MDFObject>();
				set.add(mdfObject);
				cache.put(typeUUID, set);
			}
			progress.worked(1);
			if(progress.isCanceled())
			{
				// Callers must handle this null, which is returned as soon as cancellation is seen
				// after an object has been counted.
				return null;
			}
		}
		
		return cache;
	}
	
	public static Map<String, Set<MDFObject>> createTypeUUIDToArtifactsCache(MDFOutermostPackage outermostPackage)
	{
		return createTypeUUIDToArtifactsCache(outermostPackage, new NullProgressMonitor());
	}
}
