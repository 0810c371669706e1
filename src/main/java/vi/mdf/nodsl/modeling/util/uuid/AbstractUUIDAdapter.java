/*
 * Turns a whole outermost package into the collection of its objects, so subclasses only need to
 * adapt a collection.
 */
package vi.mdf.nodsl.modeling.util.uuid;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

public abstract class AbstractUUIDAdapter implements IUUIDAdapter
{
	@Override
	public IStatus adaptUUIDs(MDFOutermostPackage outermostPackage)
	{
		// The objects are taken from the values of the package's UUID-to-object map.
		Collection<MDFObject> values = outermostPackage.getUUID2MDFObject().values();
		return adaptUUIDs(values);
	}
	
	/**
	 * Subclasses return a status for the given objects.
	 */
	protected abstract IStatus adaptUUIDs(Collection<MDFObject> objectsToAdapt);

}
