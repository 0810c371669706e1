package com.elredor.generalStore.utilities;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * An extra condition on model objects that a model walk applies: where the condition holds for an
 * object, the walk takes that object (with its path to the root and, if asked, its subtree).
 */
public interface IAdditionalModelConstrain
{
	/**
	 * @param mdfObject
	 *            the object to check
	 * @return {@code true} if the condition holds for the object
	 */
	boolean isConstrainActive(MDFObject mdfObject);
}
