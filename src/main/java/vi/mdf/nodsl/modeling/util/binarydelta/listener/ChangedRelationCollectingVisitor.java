/*
 * Collects every relation change that displaced an old opposite as a LostRelation made of the
 * source, the opposite role name and the old opposite, in the order the events arrive; other
 * events in this handler are ignored.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.listener;

import aquintos.core.mm.container.MDFRelationChange;

import java.util.ArrayList;
import java.util.List;

import vi.mdf.nodsl.modeling.util.container.ModelChangeVisitor;

public class ChangedRelationCollectingVisitor extends ModelChangeVisitor<Object> {

    private List<LostRelation> _lostRelations;

    public ChangedRelationCollectingVisitor() {
        _lostRelations = new ArrayList<LostRelation>();
    }

    @Override
    public void handleRelationChange(Object triggeringContainer, MDFRelationChange<Object> mdfRelationChange) {

        // this happens, if a relation is set and the old opposite is reset
        if (mdfRelationChange._oldOpposite != null) {
            _lostRelations.add(new LostRelation(mdfRelationChange._source, mdfRelationChange._oppositeRoleName, mdfRelationChange._oldOpposite));
        }
    }

    /**
     * Returns the live list, which keeps growing while the visitor runs.
     */
    public List<LostRelation> getLostRelations() {
        return _lostRelations;
    }
}
