package vi.mdf.nodsl.modeling.util;

import aquintos.utilities.comparator.NaturalStringComparator;

import java.util.Objects;

import ru.novosoft.mdf.ext.MDFObjectWrapper;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.util.RelationChangeContainer.ChangeType;

/**
 * Stores a relation change using strong references (should be used in a local stack only).<br><br>
 * This class stores a relation and the way it was changed.<br>
 * Of the two directions of a relation, the one whose relation name comes first in natural order is stored,
 * unless the given direction is explicitly kept.<br>
 * <br>
 * The realized decision which of the two is stored can be retrieved by using {@link #getSource()}.
 */
public class ChangedRelation {

    @Override
    public String toString() {
        return "ChangedRelation [_source=" + _source + ", _relationInfo=" + _relationInfo + ", _changeType="
                + _changeType + ", _target=" + _target + "]";
    }

    /**
     * Shared comparator that decides which direction of a relation is stored.
     */
    static final NaturalStringComparator RELATION_NAME_COMPARATOR // 
    = new NaturalStringComparator();
    private final MDFObjectWrapper _source;
    private final MDFRelationInfo _relationInfo;
    private final RelationChangeContainer.ChangeType _changeType;
    private final MDFObjectWrapper _target;

    /** Stores a relation change using strong references (should be used in a local stack only). */
    public ChangedRelation(MDFObjectWrapper source, MDFRelationInfo relationInfo, ChangeType changeType,
            MDFObjectWrapper target) {
        this(source, relationInfo, changeType, target, false);
    }

    private ChangedRelation(MDFObjectWrapper source, MDFRelationInfo relationInfo, ChangeType changeType,
            MDFObjectWrapper target, boolean forceKeepDirection) {
        // accept
        Objects.requireNonNull(source);
        // All four arguments are mandatory, so the null branches in hashCode and equals do not
        // apply to the fields set here.
        Objects.requireNonNull(relationInfo);
        Objects.requireNonNull(changeType);
        Objects.requireNonNull(target);

        // decide on representation (direction preference via name comparison)
        final MDFRelationInfo oppositeRelationInfo = relationInfo.getOppositeRelationInfo();
        final String relationInfoName = relationInfo.getName();
        final String oppositeRelationInfoName = oppositeRelationInfo.getName();
        // Normalization: both directions of the same relation become equal objects, so they hash
        // and compare the same. Equal names (result 0) keep the given direction.
        int compareResult = RELATION_NAME_COMPARATOR.compare(relationInfoName, oppositeRelationInfoName);
        // forceKeepDirection overrides the name comparison result
        if (compareResult > 0 && !forceKeepDirection) {
            // preference to opposite representation
            // swap source and target, use opposite relation info
            this._source = target;
            this._relationInfo = oppositeRelationInfo;
            this._target = source;
        } else {
            // preference to original representation - or 'keep direction' requested
            // keep source, relation info and target
            this._source = source;
            this._relationInfo = relationInfo;
            this._target = target;
        }
        this._changeType = changeType;
    }

    /** Returns the source of the directional relation (see class documentation). */
    public MDFObjectWrapper getSource() {
        return this._source;
    }

    /** Returns the relation info of the directional relation (see class documentation). */
    public MDFRelationInfo getRelationInfo() {
        return this._relationInfo;
    }

    /** Returns the target of the directional relation (see class documentation). */
    public MDFObjectWrapper getTarget() {
        return this._target;
    }

    /** Returns the type of change done to the relation. */
    public RelationChangeContainer.ChangeType getChangeType() {
        return this._changeType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this._changeType == null) ? 0 : this._changeType.hashCode());
        result = prime * result + ((this._relationInfo == null) ? 0 : this._relationInfo.hashCode());
        // Wrappers are hashed by UUID, matching the UUID comparison in equalsOther. Two wrappers
        // of the same object therefore give equal relations.
        result = prime * result + ((this._source == null || this._source.getUuid() == null) ? 0 : this._source.getUuid().hashCode());
        result = prime * result + ((this._target == null || this._target.getUuid() == null) ? 0 : this._target.getUuid().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a ChangedRelation.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ChangedRelation other = (ChangedRelation) obj;
        // ChangeType is an enum, so identity comparison is sufficient.
        if (this._changeType != other._changeType) {
            return false;
        }
        if (this._relationInfo == null) {
            if (other._relationInfo != null) {
                return false;
            }
        } else if (!this._relationInfo.equals(other._relationInfo)) {
            return false;
        }
        return equalsOther(other);
    }

    private boolean equalsOther(ChangedRelation other) {
        // source and target wrappers are compared by their UUIDs
        if (this._source == null) {
            if (other._source != null) {
                return false;
            }
        } else if (other._source == null || !this._source.getUuid().equals(other._source.getUuid())) {
            return false;
        }
        if (this._target == null) {
            if (other._target != null) {
                return false;
            }
        } else if (other._target == null || !this._target.getUuid().equals(other._target.getUuid())) {
            return false;
        }
        return true;
    }

    /** Returns this relation with the change type {@link ChangeType#UNKNOWN}. */
    public ChangedRelation getNeutralRepresentation() {
        // The public constructor normalizes again. A forced other-side representation therefore
        // turns back into the preferred direction here, which lets CompoundChangedRelation match
        // parts given from either side.
        return new ChangedRelation(this._source, this._relationInfo, ChangeType.UNKNOWN, this._target);
    }

    /**
     * Returns the same relation described from the other side, i.e. with source and target swapped and the
     * opposite relation info; this direction is kept regardless of the relation names.
     */
    public ChangedRelation getOtherSideRepresentation() {
        // Unless the two relation names compare equal, the result does not equal a relation built
        // through the public constructor from the same arguments.
        return new ChangedRelation(this._target, this._relationInfo.getOppositeRelationInfo(), this._changeType,
                this._source, true);
    }

}
