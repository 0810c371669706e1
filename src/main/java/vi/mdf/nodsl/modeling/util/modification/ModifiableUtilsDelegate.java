package vi.mdf.nodsl.modeling.util.modification;

import aquintos.mdf.modification.ModifiableState;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * A delegate instance to the currently existing static {@link ModifiableUtils} methods.
 * 
 */
public class ModifiableUtilsDelegate
{
	/**
	 * Constructor.
	 */
	public ModifiableUtilsDelegate()
	{
	}

	/**
	 * Method to check the contexts of an artifact whether it is editable or not including global shadow context.
	 * 
	 * See {@link ModifiableUtils#isEditableVersion(RefObject)}.
	 * 
	 * @param source {@link MDFObject}
	 * @return True (EDITABLE; was in local context) or false (NON_CHECKED_OUT; was shared in upper contexts).
	 */
	public boolean isEditableVersion(RefObject source)
	{
		// This is a pure pass-through. As an instance method, callers can receive and replace it,
		// which the static call does not allow.
		return ModifiableUtils.isEditableVersion(source);
	}

	/**
	 * Calculates the {@link ModifiableState} of the given {@link MDFObject} for current {@link MDFContext}s.
	 * 
	 * See {@link ModifiableUtils#getModifiableState(RefObject)}.
	 * 
	 * @param source {@link MDFObject} to scan for.
	 * @return {@link Set} of {@link ModifiableState} , possibly no {@link ModifiableState}s.
	 */
	public Set<ModifiableState> getModifiableState(RefObject source)
	{
		// Returns exactly what the static method returns; per its contract the set may be empty.
		return ModifiableUtils.getModifiableState(source);
	}
}
