/*
 * The contract is to adapt the object UUIDs of one outermost package and report the result as a
 * status.
 */
package vi.mdf.nodsl.modeling.util.uuid;

import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

public interface IUUIDAdapter
{
	IStatus adaptUUIDs(MDFOutermostPackage outermostPackage);
}
