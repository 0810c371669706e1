/*
 * Value object for one reuse unit hierarchy conflict: a child and a parent wrapper plus two flags
 * that the summarizer sets only for conflicts where the reuse units are nested the wrong way
 * round.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

public class MDFReuseUnitHierarchyError {

    private final ReuseUnitArtifactWrapper _childReuseUnit;
    private final ReuseUnitArtifactWrapper _parentReuseUnit;
    /**
     * Not final because the four-argument constructor assigns them after delegating. The
     * two-argument constructor leaves both false.
     */
    private boolean _isChildInParentRUAndParentInChildRU = false;
    private boolean _isWithinSameReuseUnit = false;

    public MDFReuseUnitHierarchyError(final ReuseUnitArtifactWrapper childReuseUnit,
                                      final ReuseUnitArtifactWrapper parentReuseUnit,
                                      final boolean isChildInParentRUAndParentInChildRU,
                                      final boolean isWithinSameReuseUnit) {
        // Delegation runs first so the wrappers are set before the flags.
        this(childReuseUnit, parentReuseUnit);
        this._isChildInParentRUAndParentInChildRU = isChildInParentRUAndParentInChildRU;
        this._isWithinSameReuseUnit = isWithinSameReuseUnit;
    }

    public MDFReuseUnitHierarchyError(final ReuseUnitArtifactWrapper childReuseUnit,
                                      final ReuseUnitArtifactWrapper parentReuseUnit) {
        this._childReuseUnit = childReuseUnit;
        this._parentReuseUnit = parentReuseUnit;
    }

    public ReuseUnitArtifactWrapper getChildReuseUnitWrapper() {
        return this._childReuseUnit;
    }

    public ReuseUnitArtifactWrapper getParentReuseUnitWrapper() {
        return this._parentReuseUnit;
    }

    public boolean isChildInParentRUAndParentInChildRU() {
        return this._isChildInParentRUAndParentInChildRU;
    }

    public boolean isWithinSameReuseUnit() {
        return this._isWithinSameReuseUnit;
    }
}
