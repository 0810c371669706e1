package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.utilities.collections.NonUniqueValueMultiValueMap;

import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

/**
 * Offers methods to calculate a mapping of MDFObject to MDFReuseUnit for a given MDFReuseUnit
 *
 */
public class MDFContainedInReuseUnitCalculator
{
  /**
   * 1. The key will be an artifact which is and has been a core artifact to at least one reuse unit 2 . The value will be the reuse unit which have added a
   * core artifact to 1.
   */
  private final NonUniqueValueMultiValueMap<MDFObject, MDFReuseUnit> _coreArtifacts2NonPropagatedReuseUnits = new NonUniqueValueMultiValueMap<>();
  /**
   * 1. The key will be an artifact which is and has been a boundary artifact to at least one reuse unit 2 . The value will be the reuse unit which have added a
   * boundary artifact to 1.
   */
  private final NonUniqueValueMultiValueMap<MDFObject, MDFReuseUnit> _boundaryArtifacts2NonPropagatedReuseUnits = new NonUniqueValueMultiValueMap<>();

  /**
   * Maps each core artifact to the exact reuse units containing it, propagated reuse units included.
   */
  private final NonUniqueValueMultiValueMap<MDFObject, MDFReuseUnit> _coreArtifacts2ExactReuseUnits = new NonUniqueValueMultiValueMap<>();
  /**
   * Maps each boundary artifact to the exact reuse units containing it, propagated reuse units included.
   */
  private final NonUniqueValueMultiValueMap<MDFObject, MDFReuseUnit> _boundaryArtifacts2ExactReuseUnits = new NonUniqueValueMultiValueMap<>();

  /**
   * Creates the calculator. Collects all direct and inherited core/boundary artifacts
   *
   * @param mdfReuseUnit The reuse unit
   */
  public MDFContainedInReuseUnitCalculator(MDFReuseUnit mdfReuseUnit)
  {
    // All maps are filled once here. Later changes to the hierarchy are not reflected.
    collectAllDirectCoreBoundaryArtifacts(mdfReuseUnit);
  }

  private void collectAllDirectCoreBoundaryArtifacts(MDFReuseUnit mdfReuseUnit)
  {
    // The set visits each reuse unit of the hierarchy once.
    Set<MDFReuseUnit> completeReuseUnitHierarchy = MDFReuseUnitUtility.getCompleteReuseUnitHierarchy(mdfReuseUnit);
    for (MDFReuseUnit reuseUnit : completeReuseUnitHierarchy)
    {
      addArtifactsToCoreBoundaryMap(reuseUnit);
    }
  }

  private void addArtifactsToCoreBoundaryMap(MDFReuseUnit mdfReuseUnit)
  {
    MDFReuseUnit relevantReuseUnit = mdfReuseUnit;
    // For a propagated unit, the non-propagated maps record its immediate composite, which must be
    // an MDFReuseUnit or the cast fails. The exact maps still record the unit itself. Core and
    // boundary are read from the propagated unit either way.
    if (MDFReuseUnitUtility.isPropagatedReuseUnit(mdfReuseUnit))
    {
      relevantReuseUnit = (MDFReuseUnit) mdfReuseUnit.refImmediateComposite();
    }
    for (MDFObject core : mdfReuseUnit.mdfGetReuseUnitCore())
    {
      // Two propagated units with the same composite each put that composite under the same
      // artifact.
      _coreArtifacts2NonPropagatedReuseUnits.put(core, relevantReuseUnit);
      _coreArtifacts2ExactReuseUnits.put(core, mdfReuseUnit);
    }
    for (MDFObject boundary : mdfReuseUnit.mdfGetReuseUnitBoundary())
    {
      _boundaryArtifacts2NonPropagatedReuseUnits.put(boundary, relevantReuseUnit);
      _boundaryArtifacts2ExactReuseUnits.put(boundary, mdfReuseUnit);
    }
  }

  /**
   * Get Map of core artifacts to their reuse units, with propagated reuse units replaced by their composite
   *
   * @return Map of core artifacts
   */
  public NonUniqueValueMultiValueMap<MDFObject, MDFReuseUnit> getCoreArtifacts2NonPropagatedReuseUnits()
  {
    // The internal map itself is returned, so callers' changes affect this calculator.
    return _coreArtifacts2NonPropagatedReuseUnits;
  }

  /**
   * Get Map of boundary artifacts to their reuse units, with propagated reuse units replaced by their composite
   *
   * @return Map of boundary artifacts
   */
  public NonUniqueValueMultiValueMap<MDFObject, MDFReuseUnit> getBoundaryArtifacts2NonPropagatedReuseUnits()
  {
    return _boundaryArtifacts2NonPropagatedReuseUnits;
  }

  /**
   * Get Map of core artifacts to the exact reuse units containing them
   *
   * @return Map of core artifacts
   */
  public NonUniqueValueMultiValueMap<MDFObject, MDFReuseUnit> getCoreArtifacts2ExactReuseUnits()
  {
    return _coreArtifacts2ExactReuseUnits;
  }

  /**
   * Get Map of boundary artifacts to the exact reuse units containing them
   *
   * @return Map of boundary artifacts
   */
  public NonUniqueValueMultiValueMap<MDFObject, MDFReuseUnit> getBoundaryArtifacts2ExactReuseUnits()
  {
    return _boundaryArtifacts2ExactReuseUnits;
  }
}
