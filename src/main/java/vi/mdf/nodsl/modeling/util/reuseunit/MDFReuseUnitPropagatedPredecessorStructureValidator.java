/*
 * Checks that a propagated reuse unit's origin sits in the place that matches its own container.
 * Its origin must be a direct child of its container's origin. A non-propagated unit is first
 * redirected to its propagated unit. A mismatch is reported with the wrong origin and a suggested
 * propagated unit; null means nothing was found or there was nothing to check.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import java.util.Optional;

import ru.novosoft.mdf.ext.MDFReuseUnit;

/**
 * Provides methods to check if the structure of the predecessor propagated reuse unit of a simple reuse unit
 * is result of a copy of the container hierarchy of the predecessor simple reuse unit.
 */
public class MDFReuseUnitPropagatedPredecessorStructureValidator {

    private MDFReuseUnitPropagatedPredecessorStructureValidator() {
    }


    /**
     * Holds the unit that was checked, its current origin and the suggested replacement, which may
     * be null.
     */
    public static class MDFReuseUnitPropagatedPredecessorValidationResult {
        private MDFReuseUnit _validatedReuseUnit;
        private MDFReuseUnit _wrongPredecessor;
        private MDFReuseUnit _correctPredecessor;

        public MDFReuseUnitPropagatedPredecessorValidationResult(MDFReuseUnit validatedReuseUnit, MDFReuseUnit wrongPredecessor, MDFReuseUnit correctPredecessor) {
            this._validatedReuseUnit = validatedReuseUnit;
            this._wrongPredecessor = wrongPredecessor;
            this._correctPredecessor = correctPredecessor;
        }

        public MDFReuseUnit getValidatedReuseUnit() {
            return this._validatedReuseUnit;
        }

        public MDFReuseUnit getWrongPredecessor() {
            return this._wrongPredecessor;
        }

        public MDFReuseUnit getCorrectPredecessor() {
            return this._correctPredecessor;
        }
    }

    /**
     * Returns null for null input, for a unit whose origin is unset, and when the structure
     * matches.
     */
    public static MDFReuseUnitPropagatedPredecessorValidationResult checkPropagatedReuseUnitPredecessorStructure(MDFReuseUnit reuseUnit) {
        MDFReuseUnitPropagatedPredecessorValidationResult result = null;

        if (reuseUnit == null) {
            return result;
        }

        if (!MDFReuseUnitUtility.isPropagatedReuseUnit(reuseUnit)) {
            // Recursion moves from a simple unit to its propagated one; a null result of
            // getPropagatedReuseUnit ends at the null check above.
            return checkPropagatedReuseUnitPredecessorStructure(MDFReuseUnitUtility.getPropagatedReuseUnit(reuseUnit));
        }

        MDFReuseUnit propagatedReuseUnitOrigin = reuseUnit.mdfGetOriginReuseUnit();
        if (propagatedReuseUnitOrigin != null) {
            // The cast assumes a propagated reuse unit is always contained directly in another
            // reuse unit.
            MDFReuseUnit parentReuseUnit = (MDFReuseUnit) reuseUnit.refImmediateComposite();
            MDFReuseUnit parentReuseUnitOrigin = parentReuseUnit.mdfGetOriginReuseUnit();

            // A parent without an origin counts as correct. Otherwise the parent's origin must be
            // the direct container of this unit's origin. E.g. unit U with origin O inside
            // container C with origin CO passes only if O's container is CO.
            boolean isCorrectStructure = (parentReuseUnitOrigin == null)
                    || (parentReuseUnitOrigin == propagatedReuseUnitOrigin.refImmediateComposite());

            if (isCorrectStructure == false) {
                // The suggestion is the first propagated reuse unit contained in the parent's
                // origin in that collection's order, or null if there is none.
                Optional<MDFReuseUnit> correctPropagated = parentReuseUnitOrigin == null ? Optional.empty() :
                        parentReuseUnitOrigin.mdfGetContainedReuseUnits()
                                .stream()
                                .filter(MDFReuseUnitUtility::isPropagatedReuseUnit)
                                .findFirst();
                result = new MDFReuseUnitPropagatedPredecessorValidationResult(reuseUnit, propagatedReuseUnitOrigin, correctPropagated.orElse(null));
            }

        }

        return result;
    }
}
