/*
 * Base visitor that turns model change events into calls on a pluggable IChangeStrategy, which
 * defaults to a strategy that does nothing. Each handler drops changes caused by merging, undo or
 * redo. Attribute changes report their source except for UUID or XMIID changes. Creations report
 * the source, and deletions report null. Relation changes report the source and then each non-null
 * new and old opposite, so a single reassignment can produce three calls. An enabled flag is kept
 * per thread.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.listener;

import aquintos.core.mm.container.IVetoableModelChangeVisitor;
import aquintos.core.mm.container.MDFAttributeChange;
import aquintos.core.mm.container.MDFCreateChange;
import aquintos.core.mm.container.MDFDeleteChange;
import aquintos.core.mm.container.MDFRelationChange;

import ru.novosoft.mdf.ext.IMDFContextMappingChangedListener;

import vi.mdf.nodsl.modeling.util.container.ModelChangeVisitor;

public abstract class AbstractDeltaModelListener extends ModelChangeVisitor<Object>  implements IVetoableModelChangeVisitor<Object>, IMDFContextMappingChangedListener {
    private IChangeStrategy _changeStrategy;
    /**
     * Each thread starts enabled, and setDisabled affects only the calling thread.
     */
    private final ThreadLocal<Boolean> _enabled = ThreadLocal.withInitial(()-> true);

    public AbstractDeltaModelListener()
    {
        this(new DefaultChangeStrategy());
    }

    public AbstractDeltaModelListener(IChangeStrategy changeStrategy)
    {
        _changeStrategy = changeStrategy;
    }

    /**
     * Replaces the strategy for all later events, on every thread.
     */
    public void setChangeStrategy(IChangeStrategy strategy)
    {
        _changeStrategy = strategy;
    }

    @Override
    public void handleAttributeChange(Object triggeringContainer, MDFAttributeChange<Object> mdfAttributeChange)
    {
        if (mdfAttributeChange._causedByMerging || mdfAttributeChange._causedByUndo || mdfAttributeChange._causedByRedo)
        {
            return;
        }

        // Compared by attribute name, so any attribute named UUID or XMIID is skipped.
        if (mdfAttributeChange._attribute.getName().equals("UUID") || mdfAttributeChange._attribute.getName().equals("XMIID"))
        {
            // identifiers do not cause diffs
            return;
        }

        _changeStrategy.handleChangedArtifact(mdfAttributeChange._source);
    }

    @Override
    public void handleCreate(Object triggeringContainer, MDFCreateChange<Object> mdfCreateChange)
    {
        if (mdfCreateChange._causedByMerging || mdfCreateChange._causedByUndo || mdfCreateChange._causedByRedo)
        {
            return;
        }

        _changeStrategy.handleChangedArtifact(mdfCreateChange._source);
    }

    @Override
    public void handleDelete(Object triggeringContainer, MDFDeleteChange<Object> mdfDeleteChange)
    {
        if (mdfDeleteChange._causedByMerging || mdfDeleteChange._causedByUndo || mdfDeleteChange._causedByRedo)
        {
            return;
        }

        // The strategy receives null here instead of the deleted object.
        _changeStrategy.handleChangedArtifact(null);
    }

    @Override
    public void handleRelationChange(Object triggeringContainer, MDFRelationChange<Object> mdfRelationChange)
    {
        if (mdfRelationChange._causedByMerging || mdfRelationChange._causedByUndo || mdfRelationChange._causedByRedo)
        {
            return;
        }

        _changeStrategy.handleChangedArtifact(mdfRelationChange._source);
        // Both opposites can be set at once when a relation moves from one target to another.
        if (mdfRelationChange._newOpposite != null)
        {
            _changeStrategy.handleChangedArtifact(mdfRelationChange._newOpposite);
        }

        if (mdfRelationChange._oldOpposite != null)
        {
            _changeStrategy.handleChangedArtifact(mdfRelationChange._oldOpposite);
        }
    }

    public final void setEnabled()
    {
        _enabled.set(true);
    }

    public final void setDisabled()
    {
        _enabled.set(false);
    }

    public final boolean isEnabled()
    {
        return _enabled.get();
    }
}
