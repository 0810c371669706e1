/*
 * Resolves the reuse units that conflict while a target reuse unit is replaced from history.
 * Conflicting units with no origin are only marked checked out, and units in the target's update
 * context are left alone; the rest go to ReuseUnitHelperUnintegrator. When unintegration succeeds,
 * each object it created that the temp outermost package lacks is copied flat into that package,
 * with its relations rebuilt against temp elements. Relations the unintegrator reports as lost are
 * then removed from their collections in the temp package. The XMIIDs of the copies are added to
 * the set the caller passes in, so the caller sees them.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.reuseunit.IReuseUnitHelperService;
import aquintos.mdf.reuseunit.IReuseUnitService;
import aquintos.mdf.reuseunit.UnintegrationResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.SneakyThrows;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.autolock.IAutoLockable;
import vi.mdf.nodsl.modeling.util.binarydelta.listener.LostRelation;
import vi.mdf.nodsl.modeling.util.binarydelta.listener.UnintegrateDuringReplaceFromHistoryVisitor;
import vi.mdf.nodsl.modeling.util.binarydelta.replace.ReuseUnitHelperUnintegrator.ReplaceUnintegrationResult;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitUtility;
import vi.status.nodsl.base.IResultStatus;

public class ReuseUnitReplaceConflictHandler
{
  private final IReuseUnitHelperService _reuseUnitHelperService;
  private final ReuseUnitHelperUnintegrator _unintegrator;
  /**
   * Reuse units that must never be unintegrated. They are computed once in the constructor and
   * subtracted from every conflict set.
   */
  private final Set<MDFReuseUnit> _updateContextReuseUnits;
  private final IInternalMDFOutermostPackage _targetOutermost;
  private final IInternalMDFOutermostPackage _tempOutermost;
  /**
   * Caller-owned set that is changed in place: each flat copy's XMIID is added to it.
   */
  private Set<String> _createdByUnintegration;

  /**
   * The parents are computed first because both the update context and the unintegrator need the
   * same set. The target outermost package is taken from the target reuse unit itself.
   */
  public ReuseUnitReplaceConflictHandler(IReuseUnitService reuseUnitService,
                                         IReuseUnitHelperService reuseUnitHelperService,
                                         MDFReuseUnit targetReuseUnit,
                                         IInternalMDFOutermostPackage tempOutermost,
                                         Set<String> createdByUnintegration)
  {
    _reuseUnitHelperService = reuseUnitHelperService;
    _tempOutermost = tempOutermost;
    Set<MDFReuseUnit> parentReuseUnits = getParents(targetReuseUnit);
    _updateContextReuseUnits =
        getUpdateContext(targetReuseUnit, parentReuseUnits);
    _targetOutermost =
        (IInternalMDFOutermostPackage)targetReuseUnit.mdfGetOutermostPackage();
    UnintegrateDuringReplaceFromHistoryVisitor unintegrateListener =
        new UnintegrateDuringReplaceFromHistoryVisitor();
    _unintegrator = new ReuseUnitHelperUnintegrator(reuseUnitService,
                                                    unintegrateListener,
                                                    parentReuseUnits);
    _createdByUnintegration = createdByUnintegration;
  }

  /**
   * The given set is changed in place. For conflicts {A, B, C}, where A has no origin and B is in
   * the update context, only C reaches the unintegrator. The temp model is adjusted only for an OK
   * status with a non-null result; the status is returned unchanged in every case.
   */
  public IResultStatus<ReplaceUnintegrationResult> handleConflictedReuseUnits(MDFObject targetArtifact,
                                                                              Set<MDFReuseUnit> conflictedReuseUnits)
  {
    // This step must come before subtracting the update context, so that origin-less units in that
    // context still get their missing check-out state.
    removeAllReuseUnitsToCheckOut(conflictedReuseUnits);
    conflictedReuseUnits.removeAll(_updateContextReuseUnits);
    IResultStatus<ReplaceUnintegrationResult> resultStatus =
        _unintegrator.uninterateConflictingAssetsIfNecessary(_targetOutermost,
                                                             targetArtifact,
                                                             conflictedReuseUnits);
    if (resultStatus.isOK())
    {
      ReplaceUnintegrationResult result = resultStatus.getResult();
      if (result != null)
      {
        // Copies are made before the lost-relation pass, which looks up both ends in the temp
        // package by XMIID.
        addMissingObjectsAndRelationsToOutermost(result.getAddedObjects());
        fixUnintegratedRelationsInTempOutermost(result.getLostRelations());
      }
    }
    return resultStatus;
  }

  /**
   * A unit without an origin reuse unit is dropped from the set; if it is not checked out, it is
   * first given its missing check-out state through a cast that expects it to be IAutoLockable.
   * Iterator.remove lets entries be dropped during the loop without a
   * ConcurrentModificationException.
   */
  private void removeAllReuseUnitsToCheckOut(Set<MDFReuseUnit> reuseUnitsToUnintegrate)
  {
    Iterator<MDFReuseUnit> reuseUnitIterator = reuseUnitsToUnintegrate.iterator();
    while (reuseUnitIterator.hasNext())
    {
      MDFReuseUnit reuseUnit = reuseUnitIterator.next();
      if (!_reuseUnitHelperService.originReuseUnitExist(reuseUnit))
      {
        if (!reuseUnit.mdfIsCheckedOut())
        {
          ((IAutoLockable)reuseUnit).addMissingCheckOutState();
        }
        reuseUnitIterator.remove();
      }
    }
  }

  /**
   * Returns the union of the target's complete hierarchy, every enclosing reuse unit, and each
   * enclosing unit's propagated unit when one exists. For T inside P1 inside P2, that is
   * hierarchy(T) ∪ {P1, P2} ∪ the propagated units of P1 and P2 that are not null.
   */
  private Set<MDFReuseUnit> getUpdateContext(MDFReuseUnit targetReuseUnit,
                                             Set<MDFReuseUnit> parentReuseUnits)
  {
    Set<MDFReuseUnit> completeReuseUnitHierarchy =
        MDFReuseUnitUtility.getCompleteReuseUnitHierarchy(targetReuseUnit);
    Set<MDFReuseUnit> updateContextReuseUnits = new HashSet<>();
    updateContextReuseUnits.addAll(completeReuseUnitHierarchy);
    for (MDFReuseUnit parentReuseUnit : parentReuseUnits)
    {
      updateContextReuseUnits.add(parentReuseUnit);
      MDFReuseUnit propagatedReuseUnit =
          MDFReuseUnitUtility.getPropagatedReuseUnit(parentReuseUnit);
      if (propagatedReuseUnit != null)
      {
        updateContextReuseUnits.add(propagatedReuseUnit);
      }
    }
    return updateContextReuseUnits;
  }

  /**
   * Walks up immediate composites while each one is a reuse unit. The walk stops at the first
   * composite that is not a reuse unit, or at null, since instanceof is false for null. The unit
   * itself is not included.
   */
  private static Set<MDFReuseUnit> getParents(MDFReuseUnit reuseUnit)
  {
    Set<MDFReuseUnit> parentSet = new HashSet<>();
    MDFObject parent = reuseUnit.refImmediateComposite();
    while (parent instanceof MDFReuseUnit)
    {
      MDFReuseUnit parentReuseUnit = (MDFReuseUnit)parent;
      parentSet.add(parentReuseUnit);
      parent = parent.refImmediateComposite();
    }
    return parentSet;
  }

  @SneakyThrows
  private void addMissingObjectsAndRelationsToOutermost(Set<MDFObject> artefactsCreatedByUnintegration)
  {
    for (MDFObject unintegratedArtefact : artefactsCreatedByUnintegration)
    {
      String xmiidOfUnitegratedArtefact = unintegratedArtefact.getXMIID();
      MDFObject entryValueInTempModel =
          _tempOutermost.getElementByXmiId(xmiidOfUnitegratedArtefact);
      AbstractMDFObjectProxy proxy =
          _targetOutermost.getProxy(xmiidOfUnitegratedArtefact);
      // An artefact is copied only if it is absent from the temp model and the target has no proxy
      // for its XMIID.
      if (entryValueInTempModel == null && proxy == null)
      {
        // Container synchronization stays disabled in the temp package while the copy and its
        // relations are built, and is restored when the resource closes.
        try (MDFAutoCloseable disableSyncContainers =
            _tempOutermost.execWithDisabledSyncContainers();)
        {
          MDFObject flatCloneOfEntryValueInTemp =
              ReuseUnitReplaceUtility.createFlatObjectInOutermost(unintegratedArtefact,
                                                                  _tempOutermost);
          _createdByUnintegration.add(xmiidOfUnitegratedArtefact);
          // Every relation of the artefact's class is rebuilt on the copy, resolving the targets
          // in the temp package.
          for (MDFRelationInfo relationInfo : unintegratedArtefact.mdfGetClass()
              .mdfGetRelationInfos())
          {
            addRelationToTemp(relationInfo,
                              unintegratedArtefact,
                              flatCloneOfEntryValueInTemp,
                              _tempOutermost);
          }
        }
      }
    }
  }

  /**
   * A collection value has its targets mapped to temp elements by XMIID, and those found are added
   * to the copy's collection. A single MDFObject value is set only if its temp counterpart exists;
   * otherwise the copy's relation stays as created. Any other value, including null, is ignored.
   */
  private static void addRelationToTemp(MDFRelationInfo relationInfo,
                                        MDFObject sourceInModel,
                                        MDFObject sourceInOuterMost,
                                        IInternalMDFOutermostPackage outermost)
  {
    Object mdfRelationValueInSource =
        sourceInModel.mdfGetValue(relationInfo);
    if (mdfRelationValueInSource instanceof Collection)
    {
      @SuppressWarnings("unchecked")
      Collection<MDFObject> add =
          getRelationTargetsToCopyInOtherModel((Collection<MDFObject>)mdfRelationValueInSource,
                                               outermost);
      ((Collection<MDFObject>)sourceInOuterMost.mdfGetValue(relationInfo.getName()))
          .addAll(add);
    } else if (mdfRelationValueInSource instanceof MDFObject)
    {
      MDFObject targetInTemp =
          outermost.getElementByXmiId(((MDFObject)mdfRelationValueInSource).getXMIID());
      if (targetInTemp != null)
      {
        sourceInOuterMost.mdfSetValue(relationInfo.getName(), targetInTemp);
      }
    }
  }

  /**
   * Elements that are not MDFObjects, or that have no element with the same XMIID in the package,
   * are skipped. The source order is kept, and the result may be empty.
   */
  private static Collection<MDFObject> getRelationTargetsToCopyInOtherModel(Collection<MDFObject> relationTargets,
                                                                            IInternalMDFOutermostPackage outermost)
  {
    Collection<MDFObject> add = new ArrayList<>();
    for (Object targetInSource : relationTargets)
    {
      if (targetInSource instanceof MDFObject)
      {
        MDFObject targetInTemp =
            outermost.getElementByXmiId(((MDFObject)targetInSource).getXMIID());
        if (targetInTemp != null)
        {
          add.add(targetInTemp);
        }
      }
    }
    return add;
  }

  /**
   * For each lost relation whose source and target both exist in the temp package, the target is
   * removed from the source's role collection. Roles whose value is not a collection are left
   * untouched.
   */
  private void fixUnintegratedRelationsInTempOutermost(Set<LostRelation> relationsLostByUnintegrate)
  {
    for (LostRelation lostRelation : relationsLostByUnintegrate)
    {
      MDFObject source = lostRelation.getSource();
      MDFObject sourceInTempModel =
          _tempOutermost.getElementByXmiId(source.mdfGetXMIID());
      MDFObject target = lostRelation.getTarget();
      MDFObject targetInTempModel =
          _tempOutermost.getElementByXmiId(target.mdfGetXMIID());
      if (sourceInTempModel != null && targetInTempModel != null)
      {
        String roleName = lostRelation.getRoleName();
        Object value = sourceInTempModel.mdfGetValue(roleName);
        if (value instanceof Collection<?>)
        {
          @SuppressWarnings("unchecked")
          Collection<MDFObject> values = (Collection<MDFObject>)value;
          if (values.contains(targetInTempModel))
          {
            values.remove(targetInTempModel);
          }
        }
      }
    }
  }

  public Set<UnintegrationResult> getUnintegrationResults()
  {
    return _unintegrator.getUnintegrationResults();
  }
}
