/*
 * Supplies the name of one attribute that callers are meant to ignore.
 */
package vi.mdf.nodsl.modeling.util.binarydelta;

import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public interface IIgnoreAttributeProvider
{
	String getAttributeNameToIgnore();
}
