package vi.mdf.nodsl.modeling.util.checkin;

import java.util.Collection;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Utility class for check-in mechanism.
 */
public class CheckinUtil {

    /**
     * @param selectedObjects
     *            to check-in objects.
     * @return all objects that are needed to be checked-in when the <code>selectedObjects</code> are to be checked-in.
     * @throws InvisibleArtifactException
     *             if the calculation of the checked-in artifacts accesses invisible artifacts.
     * 
     * @see CheckinArtifactCalculator#calculate(Collection, boolean)
     */
    public static Set<MDFObject> collectNeededObjectsForCheckin(Collection<? extends MDFObject> selectedObjects) {
        // A new calculator per call; the calculator keeps no state between calculations.
        CheckinArtifactCalculator checkinHelper = new CheckinArtifactCalculator();
        
        // false limits the result to artifacts that are checked-out now, the cheap variant.
        return checkinHelper.calculate( selectedObjects, false);
    }

    /**
     * @param selectedObjects
     *            to check-in objects.
     * @param evaluateAll
     *            flag which describes whether the complete set of required artifacts needs to be calculated. Set this
     *            to <code>true</code> when all required artifacts should be determined, not only those which are
     *            checked-out at this moment. Be careful when setting this unnecessarily to <code>true</code> as it has
     *            negative performance impact! For example, if this is called when the context menu is opening only the
     *            calculation with value <code>false</code> should be used.
     * 
     * @return all objects that are needed to be checked-in when the <code>selectedObjects</code> are to be checked-in.
     * @throws InvisibleArtifactException
     *             if the calculation of the checked-in artifacts accesses invisible artifacts.
     * 
     * @see CheckinArtifactCalculator#calculate(Collection, boolean)
     */
    public static Set<MDFObject> collectNeededObjectsForCheckin(Collection<? extends MDFObject> selectedObjects, boolean evaluateAll) {
        CheckinArtifactCalculator checkinHelper = new CheckinArtifactCalculator();
        
        return checkinHelper.calculate( selectedObjects, evaluateAll);
    }

    /** @return the objects needed for check-in, considering only the containment hierarchy. */
    public static Set<MDFObject> collectNeedObjectsForCheckinJustHierarchy(Collection<? extends MDFObject> selectedObjects) {
        // This subclass skips typeOf collection, so only selected artifacts, their children and
        // reuses of roots are returned, and the refused-access listener never fires.
        CheckinArtifactCalculator checkinHelper = new JustHierarchyCheckinArtifactCalculator();

        return checkinHelper.calculate(selectedObjects, false);
    }
}
