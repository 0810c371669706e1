/*
 * Checks a reuse unit's core artifacts against the core of its propagated reuse unit and turns
 * every propagated core artifact that is a parent of one of them into a ReuseUnitConsistencyError.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

/**
 * Provides methods to check if the MDF object hierarchy of the core artifacts of a reuse unit
 * is correctly reflected in the core artifacts of the predecessor propagated reuse unit.
 */
public class MDFReuseUnitPropagatedParentChildStructureValidator {

    private MDFReuseUnitPropagatedParentChildStructureValidator() {
    }

    /**
     * Compares every core artifact with every propagated core artifact, so one core artifact can
     * produce several errors. E.g. core {A} and propagated core {P1, P2}, where
     * MDFObjectUtil.isParent holds for both with A, gives two errors: (reuseUnit, P1, A) and
     * (reuseUnit, P2, A). Empty input gives an empty list.
     */
    public static List<ReuseUnitConsistencyError> getCoreChildPropagatedCoreParentErrors(
            MDFReuseUnit reuseUnit,
            Collection<MDFObject> coreArtefacts,
            Collection<MDFObject> propagatedCoreArtifacts) {
        List<ReuseUnitConsistencyError> resultList = new ArrayList<>();
        for (MDFObject coreArtifact : coreArtefacts) {
            propagatedCoreArtifacts.stream()
                    .filter(p -> MDFObjectUtil.isParent(p, coreArtifact))
                    .forEach(p -> resultList.add(new ReuseUnitConsistencyError(reuseUnit, p, coreArtifact)));
        }
        return resultList;
    }

    /**
     * Returns an empty list both for a null unit and for a unit without a propagated reuse unit,
     * so callers cannot tell "nothing to check" from "no inconsistency".
     */
    public static List<ReuseUnitConsistencyError> getPropagatedReuseUnitCoreParentChildStructureInconsistencies(MDFReuseUnit reuseUnit) {
        List<ReuseUnitConsistencyError> resultList = new ArrayList<>();
        if (reuseUnit == null) {
            return resultList;
        }
        MDFReuseUnit propagatedReuseUnit = MDFReuseUnitUtility.getPropagatedReuseUnit(reuseUnit);
        if (propagatedReuseUnit == null) {
            return resultList;
        }
        resultList.addAll(getCoreChildPropagatedCoreParentErrors(reuseUnit, reuseUnit.mdfGetReuseUnitCore(), propagatedReuseUnit.mdfGetReuseUnitCore()));
        return resultList;
    }
}
