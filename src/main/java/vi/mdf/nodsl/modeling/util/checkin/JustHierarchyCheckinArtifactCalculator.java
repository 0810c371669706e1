package vi.mdf.nodsl.modeling.util.checkin;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * {@link CheckinArtifactCalculator} implementation which only handles the hierarchie, but ignores typeof and required relationships.
 */
public class JustHierarchyCheckinArtifactCalculator extends CheckinArtifactCalculator {

    /**
     * Does nothing as only children need to be determined.
     */
    @Override
    protected void collectTypeOfAndRequiredCheckin(Collection<MDFObject> unprocessed, MDFObject mdfObject) {
        // ignore typeOfs
    }

}
