/*
 * Declares the checks and adjustments a model transfer can consult: yes/no tests for moving,
 * copying, reusing and deleting objects, plus methods that pick or replace a parent and return
 * role names or strings to leave out.
 */
package vi.mdf.nodsl.modeling.util.transfer;

import java.util.Collection;

import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.MDFObject;

public interface IGModelTransferConstrains {

    public boolean isAllowedToMove(MDFObject source, MDFObject target);

    public boolean isAllowedToCopy(MDFObject source, MDFObject target);

    public boolean isAllowedToReuse(MDFObject source, MDFObject target);

    public boolean disableCopy(MDFObject object);

    public boolean isAllowedToDelete(MDFObject object);

    public RefObject getParentForPropagatedElement(MDFObject object, MDFObject sourceParent, MDFObject targetParent);

    public RefObject changeTargetParent(RefObject targetParent, RefObject originalTargetParent);

    public Collection<String> removeNotPastableObjects(RefObject refobj);

    public Collection<String> getRolenamesToExclude(MDFObject sourceParent, MDFObject targetParent);

}
