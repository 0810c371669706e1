package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.core.mm.container.MContainerType;
import aquintos.log.Log;
import aquintos.mdf.mmregistry.ISubModelContextKnowledge;
import aquintos.utilities.status.ResultStatus;

import com.elredor.generalStore.model.ObjectStatusFlagsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.mdf.nodsl.modeling.IStructuredTypeOfCheckerFacade;

/**
 * Checker class to check consistency during check in of
 * {@link MDFReuseUnit}s.
 * <p>
 * It has to be created for the check in and provided with a structured type of
 * checker facade, which is used for the partial Structured Type of
 * consistency. The integrity of the cores and the boundary between each other
 * is checked.
 * 
 */
public class ReuseUnitCheckInConsistencyChecker
{

   /**
    * Collection of the MContainerTypes for all
    * {@link MDFReuseUnit}s which have been checked for Structured Type of
    * consistency.
    * <p>
    * This is necessary to make sure, that this check is only executed once for
    * each {@link MDFReuseUnit}.
    */
   private Collection<MContainerType<?>> _stoValidatedReuses = new HashSet<>();

   private MDFReuseUnitSTOChecker _mdfReuseUnitSTOChecker;

   /**
    * Containers of these types count as being checked in even while their artifacts are checked
    * out. The default constructor passes an empty set, so there every checked-out core or boundary
    * artifact is an error.
    */
   private Set<MContainerType<?>> _containerTypesToCheckin = new HashSet<>();

   private boolean _checkForbiddenConstellations = true;

   private ReuseUnitInconsistentInformation _infoData;

   private boolean _isServerSidedCheck = false;
   
   private Function<MDFObject, Boolean> _hasVersionIdFunc;
   
   /**
    * Cache for isChildOfImportPackage, mapping an object to whether it lies below an import
    * package. It lives as long as the checker, so its answers assume the containment tree does not
    * change during one check-in.
    */
   private final Map<MDFObject, Boolean> _inImportPackageSubTree = new HashMap<>();
   
   private final Predicate<MDFObject> _importPackageFilter;

   /**
    * Default Constructor: This checker will check for everything, including forbidden
    * constellations.
    * @param pStructuredTypeOfCheckerFacade 
    *           a facade which provides the needed data for structural consistency
    *           checks
    * @param importPackageFilter
    *           tests whether an object is an import package
    */
   public ReuseUnitCheckInConsistencyChecker(final IStructuredTypeOfCheckerFacade pStructuredTypeOfCheckerFacade,
         final Predicate<MDFObject> importPackageFilter)
   {
      // Every artifact counts as having a version id, so all checks run. The check-in set is
      // empty, and the client-side to-integrate check is active.
      this(obj -> true, new MDFReuseUnitSTOChecker(() -> pStructuredTypeOfCheckerFacade), Collections.emptySet(), true, false, importPackageFilter);
   }

   /**
    * The full constructor for the ReuseUnitCheckInConsistencyChecker
    * 
    * @param hasVersionIdFunc
    *           A function to test, if an artifact is internal or external. This
    *           is used to determine if forbidden constellations have to be checked.
    * @param pMdfReuseUnitChecker 
    *           the MDF reuse unit checker
    * 
    * @param containerTypesToCheckin
    *           the collection of all container types which should be checked in
    * 
    * @param checkForbiddenConstellations
    *           if it should check for forbidden trace assignment constellations
    * 
    * @param isServerSidedCheck
    *           if this checker runs on the server, where the check for objects to integrate is skipped.
    * 
    * @param importPackageFilter
    *           tests whether an object is an import package
    */
   public ReuseUnitCheckInConsistencyChecker(final Function<MDFObject, Boolean> hasVersionIdFunc,
         final MDFReuseUnitSTOChecker pMdfReuseUnitChecker, final Set<MContainerType<?>> containerTypesToCheckin,
         final boolean checkForbiddenConstellations, final boolean isServerSidedCheck,
         final Predicate<MDFObject> importPackageFilter)
   {
      this._hasVersionIdFunc = hasVersionIdFunc;
      this._mdfReuseUnitSTOChecker = pMdfReuseUnitChecker;
      this._containerTypesToCheckin = containerTypesToCheckin;
      this._checkForbiddenConstellations = checkForbiddenConstellations;
      this._infoData = new ReuseUnitInconsistentInformation();
      this._isServerSidedCheck = isServerSidedCheck;
      this._importPackageFilter = importPackageFilter;
   }

   /**
    * This method will check if the given
    * {@link MDFReuseUnit} can be checked in with respect to MDFReuseUnit
    * consistency. This means:
    * <ul>
    * <li>all HAS_CORE artifacts of that {@link MDFReuseUnit} have been
    * checked in</li>
    * <li>all HAS_Boundary artifacts of that {@link MDFReuseUnit} have been
    * checked in</li>
    * <li>the propagation structure of the {@link MDFReuseUnit} is valid</li>
    * <li>no core or boundary artifact is inside an import package</li>
    * <li>the asset hierarchy is valid</li>
    * <li>the {@link MDFReuseUnit} has a trace assignment</li>
    * <li>the Structured Type of consistency holds</li>
    * </ul>
    * 
    * @param pArtifactToCheckIn
    *           the artifact which has to be checked in.
    * @param aggressiveCheckin
   *           if the check is executed in aggressive mode
    * 
    * @return True, if it can be checked in. Otherwise false
    */
   public boolean canArtifactBeCheckedIn(final MDFReuseUnit pArtifactToCheckIn, final boolean aggressiveCheckin)
   {
      // Checks keep running after a failure so that every inconsistency is recorded in the info
      // data, not only the first one.
      boolean canCheckin = true;

      // Check that all artifacts of that MDFReuseUnit HAS_CORE relations,
      // are checked in
      final Set<ReuseUnitConsistencyError> checkinStateErrors = new HashSet<>();
      // Check-in state errors are recorded even when forbidden constellations are not checked.
      final MContainerType<?> containerType = pArtifactToCheckIn.mdfGetMDFContainer().mdfGetContainerType();
      this.checkCheckinState(checkinStateErrors, pArtifactToCheckIn, containerType);
      this._infoData.addAllCheckinStateErrors(checkinStateErrors);

      if (!checkinStateErrors.isEmpty())
      {
         canCheckin = false;
      }

      // With forbidden constellation checks off, only the check-in state decides.
      if (!this._checkForbiddenConstellations)
      {
         return canCheckin;
      }

      // Check that propagated structures are not wrongly structured
      if (hasErrorsInPropagationStructure(pArtifactToCheckIn))
      {
         canCheckin = false;
      }

      // The remaining checks only apply to reuse units with a version id
      if (!this._hasVersionIdFunc.apply(pArtifactToCheckIn))
      {
         return canCheckin;
      }

      // Check for forbidden structures between import and other projects
      if (!validateCBInImportPackage(pArtifactToCheckIn))
      {
         canCheckin = false;
      }

      // Check that no artifact is assigned to non-corresponding CBs.
      if (!this.validateAssetHierarchy(pArtifactToCheckIn).isOK())
      {
         canCheckin = false;
      }

      // Check that there is no reuse unit without trace
      if(!this.validateTraceAssigment(pArtifactToCheckIn, aggressiveCheckin).isOK())
      {
    	  canCheckin = false;
      }
      
      // make sure that the Checks of the Structured Type of Consistency have
      // only been executed once for each reuse
      if (this._stoValidatedReuses.add(pArtifactToCheckIn.mdfGetMDFContainer().mdfGetContainerType()))
      {
         // All Structured Type of inconsistencies
         canCheckin = checkSTOInconsistencies(canCheckin, pArtifactToCheckIn);

         // Aggressive check-in: core and boundary objects still to integrate
         if (!this._isServerSidedCheck && !ObjectStatusFlagsUtil.containsFlags(pArtifactToCheckIn.getObjectStatusFlags(), 2048))
         {
            // Any core or boundary object still to integrate, found recursively, blocks the
            // check-in. This check is skipped on the server and when the reuse unit's status flags
            // contain 2048.
            final Set<MDFObject> toIntegrate = MDFReuseUnitUtility.fetchCoreAndBoundaryToIntegrateRecursive(pArtifactToCheckIn);
            if (!toIntegrate.isEmpty())
            {
               this._infoData.addReuseUnitsWithToIntegrateArtifacts(new ReuseUnitWithToIntegrateArtifactsError(pArtifactToCheckIn, toIntegrate));
               canCheckin = false;
            }
         }

      }

      // For a container type that was already seen, this result leaves out the STO and
      // to-integrate checks, since those run only for the first reuse unit of each container type.
      return canCheckin;
   }

   /**
    * Runs both STO checks even if the first one fails, so both kinds of error reach the info data.
    * Returns false if either fails, otherwise the passed-in value.
    */
   private boolean checkSTOInconsistencies(final boolean pCanBeCheckedInParam, final MDFReuseUnit checkedReuseUnit)
   {
      boolean canCheckin = pCanBeCheckedInParam;

      // check that all STO types related with CORE objects of MDFReuseUnit are
      // present in the MDFReuseUnit.

      MDFReuseUnitSTOCheckerResult checkerResult = this._mdfReuseUnitSTOChecker.checkSTOTypesOfReuseUnit(checkedReuseUnit);

      if (!checkerResult.isOK())
      {
         this._infoData.addAllStoTypeInconsistencies(checkerResult.getErrors());
         canCheckin = false;
      }

      // check that the STO Root of core objects is the same as the MDFReuseUnit
      // STO Root

      checkerResult = this._mdfReuseUnitSTOChecker.checkSTORootCoreOfReuseUnit(checkedReuseUnit);

      if (!checkerResult.isOK())
      {
         this._infoData.addAllStoRootInconsistencies(checkerResult.getErrors());
         canCheckin = false;
      }

      return canCheckin;
   }

   /**
    * The predecessor structure is checked for every reuse unit, the core parent-child structure
    * only for those with a version id. Returns true if either check produced an error.
    */
   private boolean hasErrorsInPropagationStructure(final MDFReuseUnit artifactToValidate)
   {
      final Set<ReuseUnitConsistencyError> parentOfPropagatedAssetStructureErrors = new HashSet<>();
      final Set<ReuseUnitConsistencyError> coreChildOfPropagatedCoreParentAssetStructureErrors = new HashSet<>();

      checkParentStructureOfPropagatedReuseUnit(artifactToValidate, parentOfPropagatedAssetStructureErrors);
      this._infoData.addAllParentOfPropagatedAssetStructureErrors(parentOfPropagatedAssetStructureErrors);

      if (this._hasVersionIdFunc.apply(artifactToValidate))
      {
         checkCoreChildOfPropagatedCoreParentStructureAssetReuseUnit(artifactToValidate, coreChildOfPropagatedCoreParentAssetStructureErrors);
         this._infoData.addAllCoreChildWithPropagatedCoreParentAssetStructureInconsistencies(coreChildOfPropagatedCoreParentAssetStructureErrors);
      }

      if (parentOfPropagatedAssetStructureErrors.isEmpty()
            && coreChildOfPropagatedCoreParentAssetStructureErrors.isEmpty())
      {
         return false;
      }

      return true;
   }

   public ReuseUnitInconsistentInformation getInconsistencyInfoData()
   {
      return this._infoData;
   }

   /**
    * Check whether only assets are assigned to corresponding core boundaries
    * @param artifactToValidate
    *           the {@link MDFReuseUnit}
    * @return an information if the asset structure is valid
    */
   private IStatus validateAssetHierarchy(final MDFReuseUnit artifactToValidate)
   {
      // The reuse unit hierarchy must comply to the checkIn-valid criteria.
      // Otherwise, the check in should be abandoned, since the artifact is not
      // suited to be checked in

      final IMDFReuseUnitSummarization summarization = MDFReuseUnitCoreBoundarySummarizer.summarizeCoreBoundary(artifactToValidate);

      // Any hierarchy error rejects the whole reuse unit. The summarization is kept in the info
      // data for reporting.
      if (!summarization.getHierarchyErrors().isEmpty())
      {
         this._infoData.addHierarchyInconsistency(summarization);

         return ResultStatus.createError(artifactToValidate,
               Messages.getString("ReuseUnitCheckInConsistencyChecker.invalidAssetConstellation", artifactToValidate.mdfGetClass().refNLSName())); //$NON-NLS-1$
      }

      return Status.OK_STATUS;
   }

   /**
    * Validate whether the provided {@link MDFReuseUnit} has a trace
    * assignment
    * @param artifactToValidate
    *           the {@link MDFReuseUnit}
    * @param aggressiveCheckin
    *           If this checkin is in aggressive mode; a missing trace then yields a warning instead of an error
    * @return an information if the {@link MDFReuseUnit} has a trace
    */
   private IStatus validateTraceAssigment(final MDFReuseUnit artifactToValidate, final boolean aggressiveCheckin)
   {
      // A missing trace is always logged and recorded. The caller tests isOK(), so the warning
      // returned in aggressive mode still blocks the check-in; only the severity differs.
      if(!artifactToValidate.mdfHasTraceAssignment())
      {
         String metaClassName = artifactToValidate.mdfGetClass().refNLSName();
         Log.errorMessage("The reuse unit {0} with UUID {1} does not have a trace assignment.",artifactToValidate.mdfGetName(), artifactToValidate.getUUID());
         this._infoData.addReuseUnitWithoutTrace(artifactToValidate);
         
         if(aggressiveCheckin)
         {
        	 return ResultStatus.createWarning(Messages.getString("ReuseUnitCheckInConsistencyChecker.reuseUnitWithoutTrace", metaClassName));
         }
         
         return ResultStatus.createError(artifactToValidate,
               Messages.getString("ReuseUnitCheckInConsistencyChecker.reuseUnitWithoutTrace", metaClassName));
      }
      
      return Status.OK_STATUS;
   }
   
   
   
   /**
    * Validates the core-boundary structure regarding context objects being in the import package.
    * @param asset the {@link MDFReuseUnit} to check
    * @return <code>true</code> if no context objects is in the import package, <code>false</code> otherwise
    */
   private boolean validateCBInImportPackage(final MDFReuseUnit asset)
   {
      // Core and boundary are checked together, and each member inside an import package gets its
      // own error.
      final Stream<MDFObject> connectedStream = Stream.concat(asset.mdfGetReuseUnitCore().stream(), asset.mdfGetReuseUnitBoundary().stream());
      final List<MDFObject> cbInImportPackage = connectedStream
            .filter(object -> isChildOfImportPackage(object))
            .collect(Collectors.toList());
      
      if (cbInImportPackage.isEmpty())
      {
         return true;
      }
      
      for (final MDFObject artifact : cbInImportPackage)
      {
         this._infoData.addCBInImportPackageError(new ReuseUnitConsistencyError(asset, artifact, artifact));
      }
      
      return false;
   }
   
   /**
    * Walks up the containment chain until it reaches a cached answer, an import package (true), a
    * sub model context root (false) or the top (false). Every object visited on the way caches
    * that same answer. Example: A lies in B, which lies in import package P. Checking A caches A,
    * B and P as true. Checking C, a sibling of A, then visits only C and stops at the cached B.
    */
   private boolean isChildOfImportPackage(final MDFObject object)
   {
      // efficient recursive search for containing import package by caching results of parent objects
      final ISubModelContextKnowledge subModelContextKnowledge = object.mdfGetOutermostPackage().getMDFMetamodelMetadata().getSubModelContextKnowledge();
      final List<MDFObject> currentlyInCheck = new ArrayList<>();
      MDFObject current = object;
      Boolean inImportPackageSubTree;
      while ((inImportPackageSubTree = this._inImportPackageSubTree.get(current)) == null)
      {
         // schedule for increasing check cache
         currentlyInCheck.add(current);

         // stop at an import package or a sub model context root, otherwise go up to the parent
         if (_importPackageFilter.test(current))
         {
            inImportPackageSubTree = Boolean.TRUE;
            break;
         }
         // The import package test comes first, so an object that is both an import package and a
         // context root counts as inside.
         if (subModelContextKnowledge.isSubModelContextRoot(current))
         {
            inImportPackageSubTree = Boolean.FALSE;
            break;
         }
         current = current.refImmediateComposite();
         if (current == null)
         {
            // Reaching the top without a decision leaves the result null, which is treated as
            // false below.
            break;
         }
      }

      final Boolean isChildOfImportPackage = (inImportPackageSubTree != null) ? inImportPackageSubTree : Boolean.FALSE;
      
      currentlyInCheck.forEach(artifact -> this._inImportPackageSubTree.put(artifact, isChildOfImportPackage));
      
      return isChildOfImportPackage.booleanValue();
   }

   /**
    * Checks that every checked out CORE and BOUNDARY artifact of this {@link MDFReuseUnit}
    * will be checked in. This is true if:
    * <ul>
    * <li>the artifact is not checked out.</li>
    * <li>or the artifact is part of the check in set</li>
    * </ul>
    * 
    * @param pAssetConsistencyErrors
    *           the list were all errors wil be added
    * @param pReuse
    *           the {@link MDFReuseUnit} to check
    */
   private void checkCheckinState(final Set<ReuseUnitConsistencyError> pAssetConsistencyErrors,
         final MDFReuseUnit pReuse, final MContainerType<?> pContainerType)
   {
      // If the reuse unit itself is neither checked in nor in the check-in set, its core and
      // boundary are not examined at all.
      if (isOrWillBeCheckedIn(pReuse, pContainerType))
      {
         // check all artifacts which are in the HAS_CORE, HAS_BOUNDARY set
         // relation
         this.checkCheckinState(pAssetConsistencyErrors, pReuse, pReuse.mdfGetReuseUnitCore());
         this.checkCheckinState(pAssetConsistencyErrors, pReuse, pReuse.mdfGetReuseUnitBoundary());
      }
   }

   /**
    * Checks that every provided artifact is checked in or will be checked
    * in.
    * <p>
    * If it is no checked in or will be checked in an error will be added
    * to the asset consistency errors set.
    * 
    * @param pAssetConsistencyErrors
    *           the list were all errors wil be added
    * @param pMdfReuseUnit
    *           the checked {@link MDFReuseUnit}
    * @param pArtifactsToBeChecked
    *           the set of artifact which should be checked
    */
   private void checkCheckinState(final Set<ReuseUnitConsistencyError> pAssetConsistencyErrors,
	         final MDFReuseUnit pMdfReuseUnit, final Collection<MDFObject> pArtifactsToBeChecked)
   {
	   for (final MDFObject aggregatedArtifact : pArtifactsToBeChecked)
	   {
		   // only look at artifacts, which are still in the {@link
		   // MDFReuseunit}

		   if (!aggregatedArtifact.mdfIsRemoved())
		   {
			   if (!isOrWillBeCheckedIn(aggregatedArtifact))
			   {
				   // The artifact fills both artifact slots of the error.
				   pAssetConsistencyErrors.add(
						   new ReuseUnitConsistencyError(pMdfReuseUnit, aggregatedArtifact,
								   aggregatedArtifact));
			   }

		   }

	   }
   }
   
   private boolean isOrWillBeCheckedIn(final MDFObject pArtifact)
   {
      // Uses the artifact's own container type, not the reuse unit's.
      return this.isOrWillBeCheckedIn(pArtifact, pArtifact.mdfGetMDFContainer().mdfGetContainerType());
   }
   
   private boolean isOrWillBeCheckedIn(final MDFObject pArtifact, final MContainerType<?> pContainerType)
   {
      // an artifact is checked in or will be checked in in two conditions:
      // 1) the artifact is not checked out.
      // 2) the container of the artifact is part of the check in set.

      if (!pArtifact.isCheckedout())
      {
         return true;
      }

      // Membership is by container type, so every checked-out artifact in a container of a listed
      // type passes.
      if (this._containerTypesToCheckin.contains(pContainerType))
      {
         return true;
      }

      return false;
   }

   private void checkParentStructureOfPropagatedReuseUnit(MDFReuseUnit pReuseUnit,
         Set<ReuseUnitConsistencyError> pInconsistenciesList)
   {
      final MDFReuseUnitPropagatedPredecessorStructureValidator.MDFReuseUnitPropagatedPredecessorValidationResult result = MDFReuseUnitPropagatedPredecessorStructureValidator.checkPropagatedReuseUnitPredecessorStructure(pReuseUnit);

      // A null result means there is no predecessor problem. Otherwise one error records the
      // correct and the wrong predecessor.
      if (result != null)
      {
         pInconsistenciesList.add(
               new ReuseUnitConsistencyError(result.getValidatedReuseUnit(), result.getCorrectPredecessor(), result.getWrongPredecessor()));
      }
   }

   private void checkCoreChildOfPropagatedCoreParentStructureAssetReuseUnit(MDFReuseUnit pReuseUnit,
         Set<ReuseUnitConsistencyError> pInconsistenciesList)
   {
      pInconsistenciesList.addAll(
            MDFReuseUnitPropagatedParentChildStructureValidator.getPropagatedReuseUnitCoreParentChildStructureInconsistencies(pReuseUnit));
   }
}
