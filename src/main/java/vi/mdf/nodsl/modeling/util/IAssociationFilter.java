package vi.mdf.nodsl.modeling.util;

import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.CloneEnvironment;

/**
 * Callback for adopters during a clone operation to be able to filter associations which should not be cloned as a whole.
 * It is allowed to reset an object in a relation to other cloned objects if the other side of the association is empty.
 * The operation will be done directly on the clone copies. 
 */
public interface IAssociationFilter {

	/**
	 * Filter out associations in a MDFClone structure
	 * @param cloneFirstLevelRoot
	 *                This is the root of the current clone (the clone sub-tree) which will be copied!
	 *                When called for the top clone root (the allCloneRoot present in the clone env!),
	 *                the root contains a special copy of the outermost package. In that case,
	 *                there is no clone root for the outermost package in the ElementContents structure!
	 * @param cloneEnvironment
	 * 				  reference to the clone env where the clone structure is contained
	 * 
	 */
	void filterAssociationsEnd(MDFOutermostPackage cloneFirstLevelRoot, CloneEnvironment cloneEnvironment);
}
