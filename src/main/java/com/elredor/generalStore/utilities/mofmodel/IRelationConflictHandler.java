package com.elredor.generalStore.utilities.mofmodel;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFObject;

/** A interface for clients which want to check or fix relation conflicts */
public interface IRelationConflictHandler {

	/** A conflict occurred when assigning a target to a to1 relation */
	public IStatus handleConflictAtTo1Relation(MDFObject owner, String relationName, MDFObject oldTarget, MDFObject newTarget, MDFObject oldOwner, MDFObject newOwner);
	/** A overwrite conflict of a to many relation where the target type is {@link ITypeOfRelation.Type#REUSES} occurred when external and target relation are overwritten. */
	public IStatus handleOverwriteConflictAtToManyTypeOfRelation(MDFObject owner, String relationName, Collection<MDFObject> oldTargets, MDFObject newOwner, Collection<MDFObject> newTargets);
	/** A check of a to many relation occurred */
	public IStatus checkToManyRelation(MDFObject owner, String relationName, Collection<MDFObject> oldTargets, MDFObject newOwner, Collection<MDFObject> newTargets);
	
}
