/*
 * Replaces a reuse-unit hierarchy in a target model with the matching hierarchy from a temp model,
 * and records every creation, change and deletion in a delta model. handleReuseUnitTree is the
 * entry point. It builds a mapping cache between the core and boundary artifacts of both units and
 * stops with an error status on corrupt mappings. Otherwise it walks the target hierarchy depth
 * first, handling core before boundary, and either matches each artifact through the owning
 * MDFDeltaModelReplaceTransformation or collects it for removal from its integration. After that
 * it unintegrates uncontained temp artifacts, deletes queued reuse units and accumulates
 * multi-matched artifacts, all state held in fields across calls.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.deltamodel.ObjectData;
import aquintos.mdf.modification.ModifiableObjectWrapper;
import aquintos.mdf.modification.ModifiableState;
import aquintos.mdf.reuseunit.IReuseUnitService;
import aquintos.utilities.concurrent.CallableAdapter;
import aquintos.utilities.service.IShortTermedServiceUse;
import aquintos.utilities.service.MandatoryOSGiServiceUse;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.novosoft.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.novosoft.mdf.ext.MDFReuseUnitIntegration;

import vi.info.helper.ConflictInfoViewResult;
import vi.info.model.IInformation;
import vi.info.service.IMDFInfoService;
import vi.info.service.MDFInfoServiceFactory;
import vi.mdf.nodsl.modeling.IStructuredTypeOfCheckerFacade;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltamodel;
import vi.mdf.nodsl.modeling.util.container.MDFContainerUtil;
import vi.mdf.nodsl.modeling.util.modification.ModifiableStateUtil;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitUtility;

/**
 * A helper class used by an MDFDeltaModelReplaceTransformation to handle the replacement of reuse unit models. The
 * replacement is done recursively for complete reuse unit hierarchies.
 */
public class ReuseUnitHelper
{
    /**
     * Groups the two collections that outlive a single handleReuseUnitTree call.
     */
    private static class StateContainer
    {
        /**
         * Filled by deleteReuseUnitIntegrationsAndArtifactsToIntegrateRecursively and read at the
         * end of handleReuseUnitTree. It is never cleared here, so a later call hands the same
         * entries to the deletion handler again.
         */
        private final List<MDFReuseUnit> _toDeleteReuseUnits = new ArrayList<>();

        /**
         * A HashSet, so an artifact reported as multi-matched by several calls is held once.
         */
        private final Collection<MDFObject> _artifactsWithMultiplePartners = new HashSet<>();
    }

    private final IReuseUnitService _reuseUnitService;

    private final MDFDeltaModelReplaceTransformation _mdfDeltaModelReplaceTransformation;

    /**
     * The same set instance is passed to every OwnReuseUnitUnitegrationStrategy created in
     * createSubtreeOfNotExistingReuseUnit, so its contents carry over between artifacts and
     * between calls.
     */
    private Set<MDFObject> _integratedByType = new HashSet<>();

    /**
     * Replaced at the start of each handleReuseUnitTree call. handleMultipleBaseCandidates
     * dereferences it, so that path only works after the entry method has run.
     */
    private ReuseUnitHelperConflictChecker _conflictChecker;

    /**
     * Appended to by addInfoViewResult and returned as the same live list by getInfoViewResults.
     */
    private final List<ConflictInfoViewResult> _infoViewResults = new ArrayList<>();

    /**
     * Looked up once and then shared by the mapping cache creation and
     * hasTypeWithoutCompletelyDefinedStructure.
     */
    private IStructuredTypeOfCheckerFacade _structuredTypeOfCheckerFacade;

    private final StateContainer _stateContainer = new StateContainer();

    public ReuseUnitHelper(MDFDeltaModelReplaceTransformation mdfDeltaModelReplaceTransformation,
            IReuseUnitService reuseUnitService)
    {
        _mdfDeltaModelReplaceTransformation = mdfDeltaModelReplaceTransformation;
        _reuseUnitService = reuseUnitService;
        // getStructuredTypeOfCheckerFacade is @SneakyThrows, so a failed service lookup surfaces
        // as an exception from this constructor.
        _structuredTypeOfCheckerFacade = getStructuredTypeOfCheckerFacade();
    }

    /**
     * Returns the mapping error status if the caches are corrupt; otherwise returns the status of
     * the hierarchy walk. Creation of missing subtrees, deletion of queued units and collection of
     * multi-matched artifacts still run after a failed walk, because that status is only checked
     * when it is returned.
     */
    public IStatus handleReuseUnitTree(MDFReuseUnit targetReuseUnit, MDFReuseUnit reuseUnitInTempModel,
            MDFDeltamodel delta, OpenAssociationCalculationResult openAssociationCalculationResult,
            Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates,
            boolean traceInformationReuseUnit, boolean headReplaceFromPredecessor,
            TempModelArtifactMappingErrorInfo mappingErrorInfo)
    {
        // A new checker bound to this target unit is used for every conflict check in this call.
        _conflictChecker = new ReuseUnitHelperConflictChecker(targetReuseUnit);
        Collection<MDFObject> coreBoundaryArtifactsInTargetModel = MDFReuseUnitUtility
                .fetchCompleteCoreAndBoundary(targetReuseUnit);
        Collection<MDFObject> coreBoundaryArtifactsInTempModel = MDFReuseUnitUtility
                .fetchCompleteCoreAndBoundary(reuseUnitInTempModel);
        // Both artifact collections, the initial temp root XMIIDs and the
        // headReplaceFromPredecessor flag all feed the cache that later resolves each target
        // artifact to its temp partner.
        ReuseUnitTempModelArtifactMappingCacheCreator.ReuseUnitTempModelArtifactMappingCache mapping = ReuseUnitTempModelArtifactMappingCacheCreator
                .createNewReuseUnitTempModelArtifactMappingCache(coreBoundaryArtifactsInTempModel,
                        coreBoundaryArtifactsInTargetModel, mappingErrorInfo.getInitialTempRootXMIIDs(),
                        _structuredTypeOfCheckerFacade, headReplaceFromPredecessor);
        // Runs before anything touches the delta or requiredModifiableStates, so a corrupt mapping
        // leaves both unchanged.
        IStatus mappingStatus = handleCorruptMappings(mapping, targetReuseUnit,
                mappingErrorInfo.getBaseObjectInTempModelXMIIDBeforeMatch());
        if (!mappingStatus.isOK())
        {
            return mappingStatus;
        }
        MDFOutermostPackage baseElementToHandleOutermost = targetReuseUnit.mdfGetOutermostPackage();
        for (MDFObject reuseUnitBaseArtifact : coreBoundaryArtifactsInTempModel)
        {
            ComposedUUID parseComposedUUID = ComposedUUIDParser.parseComposedUUID(reuseUnitBaseArtifact.getUUID());
            // Only temp artifacts whose composed UUID is a root are considered. Every reuse of
            // that version ID found in the target model must be locked before the replacement.
            if (parseComposedUUID.isRoot())
            {
                for (MDFObject reuseByUUID : baseElementToHandleOutermost
                        .getReusesByUUID(parseComposedUUID.getVersionID()))
                {
                    addRequiredModifiableState(requiredModifiableStates, reuseByUUID, ModifiableState.LOCKED_ONLY);
                }
            }
        }
        // These UUIDs of all temp core and boundary artifacts are handed down unchanged to every
        // matchAndFixContextAndXMIIDsOfSubTree call.
        Set<String> coreUUIDs = coreBoundaryArtifactsInTempModel.stream().map(o -> o.getUUID())
                .collect(Collectors.toSet());
        IStatus status = handleReuseUnitTreeInternal(coreUUIDs, targetReuseUnit, openAssociationCalculationResult,
                delta, requiredModifiableStates, traceInformationReuseUnit, mapping);
        Set<MDFReuseUnit> allReuseUnitsInTemp = MDFReuseUnitUtility.getCompleteReuseUnitHierarchy(reuseUnitInTempModel);
        // Each unit of the temp hierarchy is passed in. createSubtreeOfNotExistingReuseUnit also
        // descends into contained units on its own.
        for (MDFReuseUnit reuseUnitInTemp : allReuseUnitsInTemp)
        {
            createSubtreeOfNotExistingReuseUnit(baseElementToHandleOutermost, delta, reuseUnitInTemp);
        }
        // Deletion of queued reuse units runs after the creation step, with the same delta and
        // mapping.
        ReuseUnitHelperToIntegrateDeletionHandler.deleteIntegrationsAndContentsOfReuseUnitsToDeleteRecursively(
                _stateContainer._toDeleteReuseUnits, delta, mapping, reuseUnitInTempModel, _reuseUnitService);
        _stateContainer._artifactsWithMultiplePartners.addAll(mapping.getMultiMatchedArtifacts());
        return status;
    }

    /**
     * Pre-order walk. For a unit A with children B and C the order is A core, A boundary, B core,
     * B boundary, then B's children, then C. The first non-OK status ends the walk, and changes
     * already written to the delta stay there.
     */
    private IStatus handleReuseUnitTreeInternal(Set<String> coreUUIDs, MDFReuseUnit baseElement2Handle,
            OpenAssociationCalculationResult openAssociationCalculationResult, MDFDeltamodel delta,
            Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates,
            boolean traceInformationReuseUnit,
            ReuseUnitTempModelArtifactMappingCacheCreator.ReuseUnitTempModelArtifactMappingCache coreBoundaryArtifactCache)
    {
        IStatus status = handleCoreBoundaryArtefacts(coreUUIDs, baseElement2Handle, openAssociationCalculationResult,
                delta, true, requiredModifiableStates, traceInformationReuseUnit, coreBoundaryArtifactCache);
        if (!status.isOK())
        {
            return status;
        }
        status = handleCoreBoundaryArtefacts(coreUUIDs, baseElement2Handle, openAssociationCalculationResult, delta,
                false, requiredModifiableStates, traceInformationReuseUnit, coreBoundaryArtifactCache);
        if (!status.isOK())
        {
            return status;
        }
        Collection<MDFReuseUnit> subReuseUnitsBaseElements2Handle = baseElement2Handle.mdfGetContainedReuseUnits();
        for (MDFReuseUnit reuseUnitInTarget : subReuseUnitsBaseElements2Handle)
        {
            status = handleReuseUnitTreeInternal(coreUUIDs, reuseUnitInTarget, openAssociationCalculationResult, delta,
                    requiredModifiableStates, traceInformationReuseUnit, coreBoundaryArtifactCache);
            if (!status.isOK())
            {
                return status;
            }
        }
        return Status.OK_STATUS;
    }

    private IStatus handleCoreBoundaryArtefacts(Set<String> coreUUIDs, MDFReuseUnit baseElement2Handle,
            OpenAssociationCalculationResult openAssociationCalculationResult, MDFDeltamodel delta,
            boolean handleCore,
            Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates,
            boolean traceInformationReuseUnit,
            ReuseUnitTempModelArtifactMappingCacheCreator.ReuseUnitTempModelArtifactMappingCache coreBoundaryArtifactCache)
    {
        try
        {
            // Set before any artifact is touched. The finally block writes "false" on every exit,
            // including early returns and exceptions, rather than restoring an earlier value.
            System.setProperty("doNotSyncSW", "true");
            Collection<MDFObject> baseElement2HandleArtefacts = null;
            if (handleCore)
            {
                baseElement2HandleArtefacts = baseElement2Handle.mdfGetReuseUnitCore();
            }
            else
            {
                baseElement2HandleArtefacts = baseElement2Handle.mdfGetReuseUnitBoundary();
            }
            MDFOutermostPackage baseElementToHandleOutermost = baseElement2Handle.mdfGetOutermostPackage();
            List<MDFObject> artefactsToRemoveFromIntegration = new ArrayList<>();
            // The loop walks the live core or boundary collection, which is why removals are
            // gathered in a list and applied only after it.
            for (MDFObject reuseUnitArtifactCandidate : baseElement2HandleArtefacts)
            {
                // The reuses are collected before handleSingleBaseCandidate runs, so the set
                // reflects the candidate as it was before replacement.
                Set<MDFObject> checkedOutReusesOfCandidate = new HashSet<>();
                checkedOutReusesOfCandidate
                        .addAll(MDFContainerUtil.collectReusesToSyncAtReplaceWithRevision(reuseUnitArtifactCandidate, false));
                TempModelArtifactMapping baseCandidate = coreBoundaryArtifactCache
                        .getTempModelArtifactMapping(reuseUnitArtifactCandidate);
                // No mapping in the cache for this target artifact. That branch decides between
                // integration deletion and removal, and never produces a status.
                if (baseCandidate == null)
                {
                    handleMultipleBaseCandidates(baseElement2Handle, delta, handleCore,
                            traceInformationReuseUnit, artefactsToRemoveFromIntegration, reuseUnitArtifactCandidate);
                }
                else
                {
                    IStatus status = handleSingleBaseCandidate(coreUUIDs, openAssociationCalculationResult, delta,
                            requiredModifiableStates, artefactsToRemoveFromIntegration, reuseUnitArtifactCandidate,
                            baseCandidate);
                    if (!status.isOK())
                    {
                        return status;
                    }
                    // Only reached after the candidate itself was replaced successfully, because
                    // the mapped temp artifact is the source for syncing its reuses.
                    status = handleCheckedOutReuses(coreUUIDs, baseCandidate, checkedOutReusesOfCandidate, delta,
                            requiredModifiableStates);
                    if (!status.isOK())
                    {
                        return status;
                    }
                }
            }
            // Removal is applied only when trace information is requested. Otherwise the collected
            // list is dropped and the artifacts stay in core or boundary.
            if (traceInformationReuseUnit && !artefactsToRemoveFromIntegration.isEmpty())
            {
                // Fetches the same collection the loop iterated, chosen by the same handleCore
                // flag.
                Collection<MDFObject> collectionToRemoveElementsFrom = handleCore
                        ? baseElement2Handle.mdfGetReuseUnitCore()
                        : baseElement2Handle.mdfGetReuseUnitBoundary();
                handleArtifactsToRemove(collectionToRemoveElementsFrom, baseElementToHandleOutermost,
                        artefactsToRemoveFromIntegration);
            }
        }
        finally
        {
            System.setProperty("doNotSyncSW", "false");
        }
        return Status.OK_STATUS;
    }

    /**
     * For each collected reuse, decides whether it is out of sync with the mapped temp artifact. A
     * branch mismatch counts only when the reuse has a branch UUID. For example, a reuse with a
     * null branch and revision 3 against a temp artifact at revision 4 is synchronized, while the
     * same reuse at revision 4 is skipped. Revisions compare the reuse's parsed UUID revision with
     * the temp artifact's mdfGetRevision.
     */
    private IStatus handleCheckedOutReuses(Set<String> coreUUIDs, TempModelArtifactMapping mapping,
            Set<MDFObject> checkedOutReusesOfCandidate, MDFDeltamodel delta,
            Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates)
    {
        MDFObject subtreeInTempToCopy = mapping.getMappedArtifact();
        for (MDFObject reuseToSynchronize : checkedOutReusesOfCandidate)
        {
            ComposedUUID uuidToSynchronize = ComposedUUIDParser.parseComposedUUID(reuseToSynchronize.getUUID());
            ComposedUUID uuidOfNewSubtree = ComposedUUIDParser.parseComposedUUID(subtreeInTempToCopy.getUUID());
            if ((uuidToSynchronize.getBranchUUID() != null
                    && !uuidToSynchronize.getBranchUUID().equals(uuidOfNewSubtree.getBranchUUID()))
                    || !uuidToSynchronize.getRevision().equals(subtreeInTempToCopy.mdfGetRevision()))
            {
                // If an element with the reuse's XMIID already exists in the temp package, the
                // reuse is skipped.
                MDFObject viaXmiidFromTemp = subtreeInTempToCopy.mdfGetOutermostPackage()
                        .getElementByXmiId(reuseToSynchronize.getXMIID());
                if (viaXmiidFromTemp != null)
                {
                    continue;
                }

                // Each out-of-sync reuse gets its own fresh clone of the temp subtree, made in the
                // temp outermost package, and only the first clone in the list is used. Open
                // associations are computed from the reuse itself, not taken from the caller.
                List<MDFObject> clones = MDFObjectUtil.cloneForReusage(subtreeInTempToCopy.mdfGetOutermostPackage(),
                        Collections.singletonList(subtreeInTempToCopy), false, false);
                MDFObject clone = clones.iterator().next();
                IStatus status = _mdfDeltaModelReplaceTransformation.matchAndFixContextAndXMIIDsOfSubTree(coreUUIDs,
                        reuseToSynchronize, clone,
                        OpenAssociationCalculator.calculateOpenAssociations(reuseToSynchronize), delta,
                        requiredModifiableStates, true, false);
                if (!status.isOK())
                {
                    return status;
                }
            }
        }
        return Status.OK_STATUS;
    }

    /**
     * Returns OK without any change when the mapped temp artifact already has an immediate
     * composite. Only uncontained temp artifacts are replaced here.
     */
    private IStatus handleSingleBaseCandidate(Set<String> coreUUIDs,
            OpenAssociationCalculationResult openAssociationCalculationResult, MDFDeltamodel delta,
            Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates,
            List<MDFObject> artefactsToRemoveFromIntegration, MDFObject reuseUnitArtifactCandidate,
            TempModelArtifactMapping tempModelMapping)
    {
        IStatus status = Status.OK_STATUS;
        MDFObject artifactFromTempModel = tempModelMapping.getMappedArtifact();
        if (artifactFromTempModel.refImmediateComposite() != null)
        {
            return status;
        }
        status = replaceArtefact(coreUUIDs, openAssociationCalculationResult, delta, requiredModifiableStates,
                artefactsToRemoveFromIntegration, reuseUnitArtifactCandidate, tempModelMapping,
                artifactFromTempModel);
        return status;
    }

    private IStatus replaceArtefact(Set<String> coreUUIDs,
            OpenAssociationCalculationResult openAssociationCalculationResult, MDFDeltamodel delta,
            Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates,
            List<MDFObject> artefactsToRemoveFromIntegration, MDFObject reuseUnitArtifactCandidate,
            TempModelArtifactMapping tempModelMapping, MDFObject artifactFromTempModel)
    {
        // The candidate's container must allow content edits and the candidate itself must be
        // locked. Both states are recorded before any matching begins.
        addRequiredModifiableState(requiredModifiableStates, reuseUnitArtifactCandidate.refImmediateComposite(),
                ModifiableState.EDITABLE_CONTENT);
        addRequiredModifiableState(requiredModifiableStates, reuseUnitArtifactCandidate, ModifiableState.LOCKED_ONLY);
        ComposedUUID parseComposedUUIDCandidate = ComposedUUIDParser
                .parseComposedUUID(reuseUnitArtifactCandidate.getUUID());
        ComposedUUID parseComposedUUIDObject2Update = ComposedUUIDParser.parseComposedUUID(artifactFromTempModel.getUUID());
        String branchUUIDCandidate = parseComposedUUIDCandidate.getBranchUUID();
        String branchUUIDObject2Update = parseComposedUUIDObject2Update.getBranchUUID();
        // For a TYPE mapping, equal type UUIDs, or a type whose structure is not completely
        // defined, send the candidate to removal from the integration. In every other case it is
        // matched with the flag pair false, true.
        if (TempModelArtifactMapping.MappingType.TYPE.equals(tempModelMapping.getMappingType()))
        {
            boolean willBeReuses = reuseUnitArtifactCandidate.mdfGetTypeUUID().equals((artifactFromTempModel.mdfGetTypeUUID()));
            if (willBeReuses || hasTypeWithoutCompletelyDefinedStructure(reuseUnitArtifactCandidate))
            {
                artefactsToRemoveFromIntegration.add(reuseUnitArtifactCandidate);
            }
            else
            {
                IStatus status = _mdfDeltaModelReplaceTransformation
                        .matchAndFixContextAndXMIIDsOfSubTree(coreUUIDs, reuseUnitArtifactCandidate,
                                artifactFromTempModel, openAssociationCalculationResult, delta, requiredModifiableStates,
                                false, true);
                if (!status.isOK())
                {
                    return status;
                }
            }
        }
        else
        {
            // Counts as a different branch only when both branch UUIDs are non-null and unequal.
            // For example, candidate branch b1 against a null temp branch is not different, so
            // only the revisions decide.
            boolean differentBranch = (branchUUIDCandidate != null && branchUUIDObject2Update != null
                    && !branchUUIDCandidate.equals(branchUUIDObject2Update));
            boolean differentRevision = !parseComposedUUIDCandidate.getRevision()
                    .equals(parseComposedUUIDObject2Update.getRevision());
            // The two calls below differ only in their last two flags: true, false when branch or
            // revision differ, and false, false otherwise.
            if (differentBranch || differentRevision)
            {
                IStatus status = _mdfDeltaModelReplaceTransformation
                        .matchAndFixContextAndXMIIDsOfSubTree(coreUUIDs, reuseUnitArtifactCandidate,
                                artifactFromTempModel, openAssociationCalculationResult, delta, requiredModifiableStates,
                                true, false);
                if (!status.isOK())
                {
                    return status;
                }
            }
            else
            {
                IStatus status = _mdfDeltaModelReplaceTransformation
                        .matchAndFixContextAndXMIIDsOfSubTree(coreUUIDs, reuseUnitArtifactCandidate,
                                artifactFromTempModel, openAssociationCalculationResult, delta, requiredModifiableStates,
                                false, false);
                if (!status.isOK())
                {
                    return status;
                }
            }
        }
        return Status.OK_STATUS;
    }

    /**
     * Handles a target artifact that has no mapping in the cache. If its immediate composite is an
     * integration assigned to the root of the handled unit, the core and boundary branches act the
     * same way. An artifact also used in another unit of that hierarchy, or one in conflict, goes
     * to removal. Any other artifact is deleted if its integration lists it. Every other case is
     * sent to removal.
     */
    private void handleMultipleBaseCandidates(MDFReuseUnit baseElement2Handle, MDFDeltamodel delta, boolean handleCore,
            boolean traceInformationReuseUnit, List<MDFObject> artefactsToRemoveFromIntegration,
            MDFObject reuseUnitArtifactCandidate)
    {
        MDFObject refImmediateComposite = reuseUnitArtifactCandidate.refImmediateComposite();
        if (refImmediateComposite instanceof MDFReuseUnitIntegration && ((MDFReuseUnitIntegration) refImmediateComposite)
                .mdfGetAssignedReuseUnit().equals(MDFReuseUnitUtility.getRootReuseUnit(baseElement2Handle)))
        {
            if (handleCore)
            {
                // The integration is created, and recorded as created in the delta, before
                // deciding, even when the candidate then only goes to removal.
                MDFReuseUnitCoreIntegration coreIntegrationBaseElement2Handle = getOrCreateCoreIntegration(
                        baseElement2Handle, delta);
                if (coreIntegrationBaseElement2Handle != null)
                {
                    if (referencedInOtherReuseUnit(reuseUnitArtifactCandidate, baseElement2Handle))
                    {
                        artefactsToRemoveFromIntegration.add(reuseUnitArtifactCandidate);
                    }
                    else
                    {
                        // A conflict sends the candidate to removal, and records an info view
                        // result only when tracing is on.
                        Set<MDFObject> conflictArtefacts = _conflictChecker.conflictArtefacts(reuseUnitArtifactCandidate);
                        if (!conflictArtefacts.isEmpty())
                        {
                            artefactsToRemoveFromIntegration.add(reuseUnitArtifactCandidate);
                            if (traceInformationReuseUnit)
                            {
                                addInfoViewResult(
                                        Messages.getString("MDFDeltaModelReplaceTransformation_deleteArtifact"),
                                        reuseUnitArtifactCandidate, conflictArtefacts);
                            }
                        }
                        else
                        {
                            Collection<MDFObject> coreArtifactsToIntegrate = coreIntegrationBaseElement2Handle
                                    .mdfGetCoreArtifactsToIntegrate();
                            deleteArtefactInIntegration(delta, reuseUnitArtifactCandidate, coreArtifactsToIntegrate,
                                    traceInformationReuseUnit);
                        }
                    }
                }
            }
            else
            {
                MDFReuseUnitBoundaryIntegration boundaryIntegrationBaseElement2Handle = getOrCreateBoundaryIntegration(
                        baseElement2Handle, delta);
                if (boundaryIntegrationBaseElement2Handle != null)
                {
                    if (referencedInOtherReuseUnit(reuseUnitArtifactCandidate, baseElement2Handle))
                    {
                        artefactsToRemoveFromIntegration.add(reuseUnitArtifactCandidate);
                    }
                    else
                    {
                        Set<MDFObject> conflictArtefacts = _conflictChecker.conflictArtefacts(reuseUnitArtifactCandidate);
                        if (!conflictArtefacts.isEmpty())
                        {
                            artefactsToRemoveFromIntegration.add(reuseUnitArtifactCandidate);
                            if (traceInformationReuseUnit)
                            {
                                addInfoViewResult(
                                        Messages.getString("MDFDeltaModelReplaceTransformation_deleteArtifact"),
                                        reuseUnitArtifactCandidate, conflictArtefacts);
                            }
                        }
                        else
                        {
                            Collection<MDFObject> boundaryArtifactsToIntegrate = boundaryIntegrationBaseElement2Handle
                                    .mdfGetBoundaryArtifactsToIntegrate();
                            deleteArtefactInIntegration(delta, reuseUnitArtifactCandidate, boundaryArtifactsToIntegrate,
                                    traceInformationReuseUnit);
                        }
                    }
                }
            }
        }
        else
        {
            artefactsToRemoveFromIntegration.add(reuseUnitArtifactCandidate);
        }
    }

    @SneakyThrows
    private static void handleArtifactsToRemove(Collection<MDFObject> collectionToRemoveElementsFrom,
            MDFOutermostPackage baseElementToHandleOutermost, List<MDFObject> artefactsToRemoveFromIntegration)
    {
        try (MDFAutoCloseable closeable = ((IInternalMDFOutermostPackage) baseElementToHandleOutermost)
                .execWithIgnoreCheckinStatesInStorageForIllegalChanges())
        {
            for (MDFObject artefactToRemove : artefactsToRemoveFromIntegration)
            {
                collectionToRemoveElementsFrom.remove(artefactToRemove);
            }
        }
    }

    private static void addRequiredModifiableState(
            Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates,
            MDFObject mdfObject, Set<ModifiableState> states)
    {
        ModifiableStateUtil.addRequiredModifiableState(requiredModifiableStates, mdfObject, states);
    }

    /**
     * Returns the unit's existing core integration, or creates one through the reuse unit service
     * and records it in the delta as a created object.
     */
    private MDFReuseUnitCoreIntegration getOrCreateCoreIntegration(MDFReuseUnit mdfReuseUnit, MDFDeltamodel deltamodel)
    {
        MDFReuseUnitCoreIntegration coreIntegration = mdfReuseUnit.mdfGetCoreIntegration();
        if (coreIntegration == null)
        {
            coreIntegration = _reuseUnitService.createCoreIntegration(mdfReuseUnit);
            deltamodel.addToCreatedObjectsCollection((MDFObject) coreIntegration);
        }
        return coreIntegration;
    }

    /**
     * Same get-or-create rule as getOrCreateCoreIntegration, applied to the boundary integration.
     */
    private MDFReuseUnitBoundaryIntegration getOrCreateBoundaryIntegration(MDFReuseUnit mdfReuseUnit,
            MDFDeltamodel deltamodel)
    {
        MDFReuseUnitBoundaryIntegration boundaryIntegration = mdfReuseUnit.mdfGetBoundaryIntegration();
        if (boundaryIntegration == null)
        {
            boundaryIntegration = _reuseUnitService.createBoundaryIntegration(mdfReuseUnit);
            deltamodel.addToCreatedObjectsCollection((MDFObject) boundaryIntegration);
        }
        return boundaryIntegration;
    }

    /**
     * For each core and then each boundary artifact of the temp unit that has no container, runs
     * an unintegration strategy with a fresh extraction function. It then recurses into contained
     * units, so a whole temp subtree is covered from one unit.
     */
    private void createSubtreeOfNotExistingReuseUnit(MDFOutermostPackage targetOutermostPackage, MDFDeltamodel delta,
            MDFReuseUnit reuseUnitInTempModel)
    {
        Collection<MDFObject> reuseUnitCore = reuseUnitInTempModel.mdfGetReuseUnitCore();
        for (MDFObject coreArtefact : reuseUnitCore)
        {
            // Contained artifacts are skipped, so only top-level ones are unintegrated.
            if (coreArtefact.refImmediateComposite() != null)
            {
                continue;
            }

            Function<MDFReuseUnit, Collection<MDFObject>> extractionFunction = createCoreIntegrationExtractionFunction(
                    delta);

            IUnintegrationStrategy unintegrationStrategy = new OwnReuseUnitUnitegrationStrategy(_integratedByType,
                    delta, extractionFunction, targetOutermostPackage, reuseUnitInTempModel, coreArtefact);
            unintegrationStrategy.unintegrate();
        }

        Collection<MDFObject> reuseUnitBoundary = reuseUnitInTempModel.mdfGetReuseUnitBoundary();
        for (MDFObject boundaryArtefact : reuseUnitBoundary)
        {
            if (boundaryArtefact.refImmediateComposite() != null)
            {
                continue;
            }

            Function<MDFReuseUnit, Collection<MDFObject>> extractionFunction = createBoundaryIntegrationExtractionFunction(
                    delta);

            IUnintegrationStrategy unintegrationStrategy = new OwnReuseUnitUnitegrationStrategy(_integratedByType,
                    delta, extractionFunction, targetOutermostPackage, reuseUnitInTempModel, boundaryArtefact);
            unintegrationStrategy.unintegrate();
        }
        Collection<MDFReuseUnit> containedReuseUnits = reuseUnitInTempModel.mdfGetContainedReuseUnits();
        for (MDFReuseUnit containedReuseUnit : containedReuseUnits)
        {
            createSubtreeOfNotExistingReuseUnit(targetOutermostPackage, delta, containedReuseUnit);
        }
    }

    /**
     * Only queues the unit. The actual deletion happens at the end of the next handleReuseUnitTree
     * call, and a non-reuse-unit argument fails the cast with a ClassCastException.
     */
    public void deleteReuseUnitIntegrationsAndArtifactsToIntegrateRecursively(MDFObject sourceObject)
    {
        _stateContainer._toDeleteReuseUnits.add((MDFReuseUnit) sourceObject);
    }

    /**
     * True when the object is core or boundary of a unit other than the given one inside the
     * complete hierarchy of that unit's root. For example, with root R and children A and B, an
     * object in the cores of A and B checked for A finds B and returns true. An object only in A's
     * core returns false, and units outside R's hierarchy are ignored.
     */
    private static boolean referencedInOtherReuseUnit(MDFObject mdfObject, MDFReuseUnit mdfReuseUnit)
    {
        Collection<MDFReuseUnit> coreOfReuseUnits = mdfObject.mdfGetCoreOfReuseUnits();
        MDFReuseUnit rootReuseUnit = MDFReuseUnitUtility.getRootReuseUnit(mdfReuseUnit);
        Set<MDFReuseUnit> allResuseUnits = MDFReuseUnitUtility.getCompleteReuseUnitHierarchy(rootReuseUnit);
        for (MDFReuseUnit reuseUnit : coreOfReuseUnits)
        {
            if (!reuseUnit.equals(mdfReuseUnit) && allResuseUnits.contains(reuseUnit))
            {
                return true;
            }
        }
        Collection<MDFReuseUnit> boundaryOfReuseUnits = mdfObject.mdfGetBoundaryOfReuseUnits();
        for (MDFReuseUnit reuseUnit : boundaryOfReuseUnits)
        {
            if (!reuseUnit.equals(mdfReuseUnit) && allResuseUnits.contains(reuseUnit))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when the candidate is listed in the integration's artifacts to integrate. The
     * candidate and each child visited by executeForEachChild are then recorded as deleted by UUID
     * and XMIID, and an info view message is posted when tracing is on and the info service
     * exists.
     */
    private static void deleteArtefactInIntegration(MDFDeltamodel delta, MDFObject reuseUnitArtifactCandidate,
            Collection<MDFObject> artifactsToIntegrate, boolean traceInformationReuseUnit)
    {
        if (artifactsToIntegrate.contains(reuseUnitArtifactCandidate))
        {
            delta.addToDeletedObjects(new ObjectData(reuseUnitArtifactCandidate.getUUID(),
                    reuseUnitArtifactCandidate.getXMIID()));
            if (traceInformationReuseUnit)
            {
                IMDFInfoService infoViewService = MDFDeltaModelReplaceTransformation.getMdfInfoViewService();
                if (infoViewService != null)
                {
                    infoViewService.postDeleteToInfoView(
                            Messages.getString("MDFDeltaModelReplaceTransformation_cannotDeleteArtifacts"),
                            Messages.getString("MDFDeltaModelReplaceTransformation_cannotDeleteTheseArtifact"),
                            reuseUnitArtifactCandidate);
                }
            }
            MDFObjectUtil.executeForEachChild(reuseUnitArtifactCandidate, new CallableAdapter<Void, MDFObject, RuntimeException>()
            {

                // _input is the child currently visited by executeForEachChild.
                @Override
                public Void call()
                {
                    delta.addToDeletedObjects(new ObjectData(_input.getUUID(), _input.getXMIID()));
                    return null;
                }
            });
        }
    }

    /**
     * The returned service instance is kept in a field after the service use is closed by
     * try-with-resources.
     */
    @SneakyThrows
    private IStructuredTypeOfCheckerFacade getStructuredTypeOfCheckerFacade()
    {
        try (IShortTermedServiceUse<IStructuredTypeOfCheckerFacade> serviceUse = new MandatoryOSGiServiceUse(
                getClass(), IStructuredTypeOfCheckerFacade.class))
        {
            return serviceUse.getService();
        }
    }

    /**
     * Returns true when the artifact's type is an instance of any class the facade lists. If no
     * type is found, isInstance fails for every class and the method returns false.
     */
    private boolean hasTypeWithoutCompletelyDefinedStructure(MDFObject artifact)
    {
        MDFObject type = _structuredTypeOfCheckerFacade.getType(artifact, false);
        for (Class<? extends MDFObject> typeClass : _structuredTypeOfCheckerFacade
                .getTypesWithoutCompletelyDefinedStructure())
        {
            if (typeClass.isInstance(type))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live accumulating set, so callers see additions from later handleReuseUnitTree
     * calls.
     */
    public Collection<MDFObject> getArtifactsWithMultiplePartners()
    {
        return _stateContainer._artifactsWithMultiplePartners;
    }

    /**
     * The integration is looked up or created only when the strategy applies the function. Each
     * call also marks the integration as changed in the delta by its UUID.
     */
    private Function<MDFReuseUnit, Collection<MDFObject>> createCoreIntegrationExtractionFunction(MDFDeltamodel delta)
    {
        return reuseUnit -> {
            MDFReuseUnitCoreIntegration coreIntegration = getOrCreateCoreIntegration(reuseUnit, delta);
            delta.addToChangedObjectsCollection(((MDFObject) coreIntegration).getUUID());
            return coreIntegration.mdfGetCoreArtifactsToIntegrate();
        };
    }

    /**
     * Boundary counterpart of createCoreIntegrationExtractionFunction, with the same deferred
     * get-or-create and changed-object recording.
     */
    private Function<MDFReuseUnit, Collection<MDFObject>> createBoundaryIntegrationExtractionFunction(
            MDFDeltamodel delta)
    {
        return reuseUnit -> {
            MDFReuseUnitBoundaryIntegration boundaryIntegration = getOrCreateBoundaryIntegration(reuseUnit, delta);
            delta.addToChangedObjectsCollection(((MDFObject) boundaryIntegration).getUUID());
            return boundaryIntegration.mdfGetBoundaryArtifactsToIntegrate();
        };
    }

    /**
     * Results collect across calls and are only read through getInfoViewResults.
     */
    private void addInfoViewResult(String message, MDFObject object, Set<MDFObject> relatedObjects)
    {
        ConflictInfoViewResult replaceInfoViewResult = new ConflictInfoViewResult(message, object, relatedObjects);
        _infoViewResults.add(replaceInfoViewResult);
    }

    public List<ConflictInfoViewResult> getInfoViewResults()
    {
        return _infoViewResults;
    }

    /**
     * Returns OK only when there are neither corrupt typeOfs nor corrupt abstractions. Otherwise
     * it always returns an error status carrying a message built from both. Info view content is
     * posted only when the given XMIID resolves in the target package, and that element is cast to
     * MDFReuseUnit.
     */
    private IStatus handleCorruptMappings(
            ReuseUnitTempModelArtifactMappingCacheCreator.ReuseUnitTempModelArtifactMappingCache mapping,
            MDFReuseUnit targetReuseUnit, String baseObjectInTempModelXMIIDBeforeMatch)
    {
        CorruptAbstractions corruptAbstractions = mapping.getCorruptAbstractions();
        CorruptTypeOfs corruptTypeOfs = mapping.getCorruptTypeOfs();
        if (corruptTypeOfs.isEmpty() && corruptAbstractions.isEmpty())
        {
            return Status.OK_STATUS;
        }
        MDFObject elementByXmiId = targetReuseUnit.mdfGetOutermostPackage()
                .getElementByXmiId(baseObjectInTempModelXMIIDBeforeMatch);
        if (elementByXmiId != null)
        {
            MDFReuseUnit sourceReuseUnit = (MDFReuseUnit) elementByXmiId;
            Collection<IInformation> informations = MappingProblemUserFeedback.createInfoViewContent(corruptTypeOfs,
                    corruptAbstractions, sourceReuseUnit, targetReuseUnit);
            for (IInformation information : informations)
            {
                MDFInfoServiceFactory.getInfoService().postInformation(information, true);
            }
        }
        return new Status(IStatus.ERROR, "vi.mdf.nodsl.modeling.legacy.util",
                MappingProblemUserFeedback.createErrorMessage(corruptAbstractions, corruptTypeOfs));
    }
}
