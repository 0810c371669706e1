/*
 * Orders model elements by identifier: two elements without UUIDs compare by XMI ID, two with
 * UUIDs compare by UUID, and an element lacking a UUID sorts before one that has it.
 */
package vi.mdf.nodsl.modeling.util.mof;

import java.util.Comparator;

import javax.jmi.model.ModelElement;

public class ModelElementByIdComparator implements Comparator<ModelElement> {

    @Override
    public int compare(ModelElement o1, ModelElement o2) {
    	if (o1.getUUID() == null && o2.getUUID() == null) {
            return o1.getXMIID().compareTo(o2.getXMIID());
        }
        if (o1.getUUID() != null && o2.getUUID() != null) {
            return o1.getUUID().compareTo(o2.getUUID());
        }
        if (o1.getUUID() == null && o2.getUUID() != null) {
            return -1;
        }
        if (o2.getUUID() == null && o1.getUUID() != null) {
            return 1;
        }
        return 0;
    }

}
