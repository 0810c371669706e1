package vi.mdf.nodsl.modeling.util.checkout.model;

import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Supplies branch names for checked-out MDF elements and decides which elements support branch
 * name templates.
 */
public interface ICheckoutBranchNameProvider
{
	/**
	 * The given {@link MDFObject} is already clean and should need a branch
	 * name.
	 * 
	 * @param mdfObject
	 *            - the current {@link MDFObject}
	 * @return a calculated branch name
	 */
	String calculateBranchName(MDFObject mdfObject);
	
	/**
	 * The given {@link MDFObject} is potentially empty and should be cleaned
	 * before.
	 * 
	 * @param mdfObject
	 *            - the current {@link MDFObject}
	 * @param description
	 *            - a description for the branch
	 * @return a calculated branch name
	 */
	String calculateBranchName(MDFObject mdfObject, String description);
	
	/**
	 * A call to this method indicates that the given {@link MDFObject} should
	 * be versioned.
	 * 
	 * @param mdfObject
	 *            - the current {@link MDFObject}
	 * @param refObject
	 *            - the reference to the current {@link MDFObject}
	 * 
	 * @return whether this element should be versioned
	 */
	boolean isSupportingBranchNameTemplate(MDFObject mdfObject, RefObject refObject);

	/**
	 * A call to this method indicates that the given {@link MDFObject} should
	 * be versioned.
	 * 
	 * @param mdfNameClazz
	 *            - the name of the class to check
	 * @param mdfObject
	 *            - the current {@link MDFObject}
	 * 
	 * @return whether this element should be versioned
	 */
	boolean isSupportingBranchNameTemplate(Class<?> mdfNameClazz, MDFObject mdfObject);

	/**
	 * This method returns whether a new branch created for a representative
	 * {@link MDFObject} is a copy of the objects parent.
	 * 
	 * @param currentObject
	 *            - the current representative {@link MDFObject}
	 * 
	 * @return whether the representative is assigned to another parent object
	 */
	default boolean isCopyBranchNameFromParentAllowed(MDFObject currentObject)
	{
		// Copying is allowed by default; implementations override this to forbid it for specific
		// representatives.
		return true;
	}
}
