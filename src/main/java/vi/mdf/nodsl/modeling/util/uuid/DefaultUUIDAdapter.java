/*
 * An adapter that leaves every object unchanged and reports success.
 */
package vi.mdf.nodsl.modeling.util.uuid;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFObject;

public class DefaultUUIDAdapter extends AbstractUUIDAdapter
{
	@Override
	public IStatus adaptUUIDs(Collection<MDFObject> objectsToAdapt)
	{
		return Status.OK_STATUS;
	}
	
	/**
	 * The factory returns a new instance on each call.
	 */
	public static DefaultUUIDAdapter build()
	{
		return new DefaultUUIDAdapter();
	}

}
