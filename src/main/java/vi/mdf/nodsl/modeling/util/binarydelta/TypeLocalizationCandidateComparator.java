package vi.mdf.nodsl.modeling.util.binarydelta;

import java.util.Comparator;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Orders TypeLocalizationCandidates so that a type comes before the types contained below it.
 * If the types are not on one path to the root, the order is given by depth and then by UUID, so that the ordering is
 * reproducible and stays transitive.
 */
public class TypeLocalizationCandidateComparator implements Comparator<TypeLocalizationCandidate> {

    /**
     * An ancestor type sorts before every type below it, so containing types are handled before
     * their contents.
     */
    @Override
    public int compare(TypeLocalizationCandidate tlc1, TypeLocalizationCandidate tlc2) {
        MDFObject t1 = tlc1.getType();
        MDFObject t2 = tlc2.getType();

        if (t2.pathToRoot().anyMatch(e -> e.equals(t1))) {
            return -1; // t1 is on the path from t2 to the root
        } else if (t1.pathToRoot().anyMatch(e -> e.equals(t2))) {
            return 1; // t2 is on the path from t1 to the root
        }
        // Unrelated types fall back to depth, then UUID order, so repeated sorts give the same
        // sequence and an ancestor stays before its descendants; equal candidates give 0.
        int depth = Long.compare(t1.pathToRoot().count(), t2.pathToRoot().count());
        return tlc1.equals(tlc2) ? 0 : depth != 0 ? depth : t1.getUUID().compareTo(t2.getUUID());
    }
}
