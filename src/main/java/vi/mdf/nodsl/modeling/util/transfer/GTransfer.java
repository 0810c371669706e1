package vi.mdf.nodsl.modeling.util.transfer;

import aquintos.mdf.exception.GIllegalCopyTransferException;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Common contract for copy and move transfers. Call canBePasted with the intended target before
 * any paste, because GMoveTransfer picks the containment role there and paste then uses it. In
 * GMoveTransfer, the overloads without a monitor or relation delegate to the four-argument paste,
 * and a non-null relation forces that containment role. Whether result gets filled depends on the
 * implementation; a move adds nothing to it.
 */
public interface GTransfer {
	/**
	 * checks if the selected objects can be pasted to the intended target
	 * element.
	 *
	 * @param possibleTarget the target of the move.
	 * @return true, if all MDFObjects can be pasted, false otherwise.
	 */
	public boolean canBePasted(MDFObject possibleTarget);

	/**
	 * performs the copy or move operation, according to the set transfer.
	 *
	 * @param target
	 *            the target of the copy or move.
	 */
	public boolean paste(MDFObject target) throws GIllegalCopyTransferException;

	/**
	 * performs the copy or move operation, according to the set transfer. The
	 * copied content is automatically added to the result, all created Objects are
	 * added to result. If a pre-existing Object already
	 * existed, it is not overwritten.
	 *
	 * @param target
	 *            the target of the copy or move.
	 * @param result
	 *            the collection of copied Objects.
	 */
	public boolean paste(MDFObject target, Collection<MDFObject> result) throws GIllegalCopyTransferException;

	/**
	 * Returns the new parent container for the paste operation. for copy this is
	 * always equal to the target Container, but for move this can be determined
	 * explicit by the helper class.
	 *
	 * @param target   the intended target container.
	 * @return the target container, which contains the moved or copied content.
	 */
	public MDFObject checkForChangingParent(MDFObject target);


	/**
	 * returns a list of all created elements resulting from a copy or paste operation. Some
	 * additional elements may be created via copyIfRemote or copyIf annotation.
	 *
	 * @return the List of created MDFObjects or null if this method is not implemented.
	 */
	public List<MDFObject> getCreatedElements();

	/**
	 * Checks, if the selected objects can be pasted to the given target obejct. Adds all Objects to result.
	 * This variant of paste takes a Progress monitor. It is the preferred method of using this class
	 *
	 * @param target the target element of the transfer.
	 * @param result Collection of created Objects
	 * @param monitor the monitor, which is used by the UI.
	 * @param relationInfo the relationship via which a MDF element is contained in the parent of the objectsToCopy;
	 */
	public boolean paste(MDFObject target, Collection<MDFObject> result, IProgressMonitor monitor, MDFRelationInfo relationInfo) throws GIllegalCopyTransferException;

	/**
	 * Checks, if the selected objects can be pasted to the given target object. Adds all Objects to result.
	 * This variant of paste takes a Progress monitor. It is the preferred method of using this class
	 *
	 * @param target the target element of the transfer.
	 * @param monitor the monitor, which is used by the UI.
	 */
	public boolean paste(MDFObject target, IProgressMonitor monitor) throws GIllegalCopyTransferException;
}
