package vi.mdf.nodsl.modeling.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import vi.mdf.nodsl.modeling.util.RelationChangeContainer.ChangeType;

/**
 * A compound of changed relations of the same relation; the resulting change is derived from
 * the number of additions and removals.
 */
public class CompoundChangedRelation {

    /**
     * Only ADD and REMOVE parts are counted. UNKNOWN parts fix the relation identity but change
     * neither count.
     */
    private int _addedCount = 0;
    private int _removedCount = 0;
    private ChangedRelation _addedRepresentation;
    private ChangedRelation _removedRepresentation;
    private ChangedRelation _neutralRepresentation;

    /**
     * Tracks a new part of this compound relation.
     *
     * <p>  {@link #getTypedRelation()} will throw an IllegalStateException if nothing was added.
     *
     * @param newPart If this is null, this method is a no-op. If not equal to previous parts,
     * an IllegalArgumentException is thrown.
     */
    public void combineWith(ChangedRelation newPart) {
        if (newPart != null) {
            if (_neutralRepresentation == null) {
                // The first part fixes the relation. Later parts are compared in neutral,
                // normalized form, so direction and change type do not matter for this check.
                _neutralRepresentation = newPart.getNeutralRepresentation();
            } else if (!_neutralRepresentation.equals(newPart.getNeutralRepresentation())) {
                throw new IllegalArgumentException("Not matching relation type: " + newPart + " for: "
                        + _neutralRepresentation);
            }
            // A part matches at most one of the two calls because they expect different change
            // types.
            handleNewPart(newPart, (newValue) -> _addedRepresentation = newValue, () -> _addedRepresentation,
                    () -> _addedCount++, ChangeType.ADD);
            handleNewPart(newPart, (newValue) -> _removedRepresentation = newValue,
                    () -> _removedRepresentation, () -> _removedCount++, ChangeType.REMOVE);
        }
    }

    private void handleNewPart(ChangedRelation newPart, final Consumer<ChangedRelation> referenceSetter,
            Supplier<ChangedRelation> reference, final Runnable counter, ChangeType expectedChangeType) {
        ChangeType changeType = newPart.getChangeType();
        if (changeType == expectedChangeType) {
            // The first part of each change type is stored, and later parts of that type are
            // compared against it.
            if (reference.get() == null) {
                referenceSetter.accept(newPart);
            }
            // This comparison uses the parts as given, not normalized. A part from
            // getOtherSideRepresentation with differing relation names can throw here even though
            // the neutral check passed.
            if (reference.get() == null || !reference.get().equals(newPart)) {
                throw new IllegalArgumentException("Not matching relation type: " + newPart + " for: "
                        + reference.get());
            }
            counter.run();
        }
    }

    private ChangeType getChangeType() {
        // The net count decides the result. For example, 2 adds and 1 removal give ADD, while 1
        // and 1 give UNKNOWN.
        if (this._addedCount > this._removedCount) {
            return ChangeType.ADD;
        } else if (this._addedCount < this._removedCount) {
            return ChangeType.REMOVE;
        } else {
            return ChangeType.UNKNOWN;
        }
    }

    /**
     * Return the relation that was represented by the combination of the added/removed relations.
     * This returns an empty Optional if the additions and removals cancel each other out.
     *
     * @throws IllegalStateException if no relations were added to this object.
     */
    public Optional<ChangedRelation> getTypedRelation() {
        if (_neutralRepresentation == null) {
            throw new IllegalStateException("Uninitialized Compound");
        }
        ChangeType changeType = this.getChangeType();
        if (changeType == ChangeType.UNKNOWN) {
            return Optional.empty();
        } else {
            // Built from the neutral representation through the public constructor, so the
            // direction is the normalized one. The new object is never null, so the Optional is
            // always present here.
            return Optional.ofNullable(new ChangedRelation(this._neutralRepresentation.getSource(),
                    this._neutralRepresentation.getRelationInfo(), changeType,
                    this._neutralRepresentation.getTarget()));
        }
    }

}
