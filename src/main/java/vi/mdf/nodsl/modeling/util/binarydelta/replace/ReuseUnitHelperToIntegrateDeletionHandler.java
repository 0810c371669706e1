/*
 * Turns the core and boundary integrations of reuse units being deleted into delta entries, and
 * does the same for their nested reuse units. An integrated artifact that has a counterpart in the
 * temp model is added to the matching integration of one target reuse unit in the temp model. Any
 * other integrated artifact is recorded as deleted, and each processed integration object is
 * recorded as deleted too. The static entry point builds one handler that holds the service and
 * that target unit, so every unit in every hierarchy reintegrates into the same place.
 * Integrations created along the way are recorded in the delta as created objects.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.deltamodel.ObjectData;
import aquintos.mdf.reuseunit.IReuseUnitService;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.novosoft.mdf.ext.MDFReuseUnitCoreIntegration;

import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltamodel;

/**
 * Helper to handle deletion hierarchy of reuse units to delete
 * after a replace of local elements from history.
 */
public class ReuseUnitHelperToIntegrateDeletionHandler {

    private final IReuseUnitService _reuseUnitService;
    /**
     * The reintegration target shared by the whole recursion; this is never the reuse unit being
     * deleted, which is passed to each method separately.
     */
    private final MDFReuseUnit _reuseUnitInTempModel;

    private ReuseUnitHelperToIntegrateDeletionHandler(
            IReuseUnitService reuseUnitService,
            MDFReuseUnit reuseUnitInTempModel) {
        this._reuseUnitService = reuseUnitService;
        this._reuseUnitInTempModel = reuseUnitInTempModel;
    }

    /**
     * Deletes all integrations and its containment recursively for all the reuse units to delete
     * passed. Contained reuse units are processed recursively.
     *
     * @param reuseUnitsToDelete the reuse units to clean up
     * @param delta the delta to modify
     * @param mapping the mapping from real to temp model
     * @param reuseUnitInTempModel the reuse unit instance in the temp model to reintegrate local artifacts into
     * @param reuseUnitService the reuse unit service
     */
    public static void deleteIntegrationsAndContentsOfReuseUnitsToDeleteRecursively(Collection<MDFReuseUnit> reuseUnitsToDelete,
                                                                                    MDFDeltamodel delta,
                                                                                    ReuseUnitTempModelArtifactMappingCacheCreator.ReuseUnitTempModelArtifactMappingCache mapping,
                                                                                    MDFReuseUnit reuseUnitInTempModel,
                                                                                    IReuseUnitService reuseUnitService) {
        // One handler serves every root unit in the collection, so reintegrated artifacts from all
        // of them collect in the same temp-model integrations; an empty collection records nothing
        // in the delta.
        ReuseUnitHelperToIntegrateDeletionHandler integrationHandler = new ReuseUnitHelperToIntegrateDeletionHandler(reuseUnitService, reuseUnitInTempModel);
        for (MDFReuseUnit reuseUnitToDelete : reuseUnitsToDelete) {
            integrationHandler.internalDeleteIntegrationsAndContentsOfReuseUnitsToDeleteRecursively(delta, reuseUnitToDelete, mapping);
        }
    }

    /**
     * Depth-first walk: a unit's core and boundary integrations are handled before its contained
     * reuse units, so a parent's deletions enter the delta before those of its children.
     */
    private void internalDeleteIntegrationsAndContentsOfReuseUnitsToDeleteRecursively(MDFDeltamodel deltamodel,
                                                                                      MDFReuseUnit mdfReuseUnit,
                                                                                      ReuseUnitTempModelArtifactMappingCacheCreator.ReuseUnitTempModelArtifactMappingCache mapping) {
        deleteCoreIntegrationAndContents(deltamodel, mdfReuseUnit, mapping);
        deleteBoundaryIntegrationAndContents(deltamodel, mdfReuseUnit, mapping);

        for (MDFReuseUnit containedReuseUnit : mdfReuseUnit.mdfGetContainedReuseUnits()) {
            internalDeleteIntegrationsAndContentsOfReuseUnitsToDeleteRecursively(deltamodel, containedReuseUnit, mapping);
        }
    }

    /**
     * Only artifacts that are both in the unit's boundary and listed in its boundary integration
     * are touched. Example: boundary {A,B,C}, artifacts to integrate {B,C}, and the mapping knows
     * only B→B'. B' is added to the temp unit's boundary integration, C is recorded as deleted, A
     * is left alone, and then the integration itself is recorded as deleted.
     */
    private void deleteBoundaryIntegrationAndContents(MDFDeltamodel deltamodel,
                                                      MDFReuseUnit mdfReuseUnit,
                                                      ReuseUnitTempModelArtifactMappingCacheCreator.ReuseUnitTempModelArtifactMappingCache mapping) {
        MDFReuseUnitBoundaryIntegration boundaryIntegration = mdfReuseUnit.mdfGetBoundaryIntegration();
        Collection<MDFObject> reuseUnitBoundary = mdfReuseUnit.mdfGetReuseUnitBoundary();
        // If either the integration or the boundary collection is missing, nothing is recorded for
        // this unit's boundary, not even the deletion of an existing integration.
        if (boundaryIntegration == null || reuseUnitBoundary == null) {
            return;
        }

        Collection<MDFObject> boundaryArtifactsToIntegrate = boundaryIntegration.mdfGetBoundaryArtifactsToIntegrate();
        for (MDFObject mdfObject : reuseUnitBoundary) {
            if (boundaryArtifactsToIntegrate.contains(mdfObject)) {
                // A null mapping means the artifact has no counterpart in the temp model, so it
                // cannot be carried over and is deleted instead.
                TempModelArtifactMapping tempMapping = mapping.getTempModelArtifactMapping(mdfObject);
                if (tempMapping != null) {
                    // reintegrate
                    getOrCreateBoundaryIntegration(_reuseUnitInTempModel, deltamodel).mdfGetBoundaryArtifactsToIntegrate().add(tempMapping.getMappedArtifact());
                } else {
                    // delete in real model
                    deltamodel.addToDeletedObjects(new ObjectData(mdfObject.getUUID(), mdfObject.getXMIID()));
                }
            }
        }

        // delete integration
        deltamodel.addToDeletedObjects(new ObjectData(((MDFObject) boundaryIntegration).getUUID(), ((MDFObject) boundaryIntegration).getXMIID()));
    }

    /**
     * Mirrors the boundary handling for the core. Example: core {P,Q}, both integrated, P mapped
     * to P' and Q unmapped. P' joins the temp unit's core integration, Q is deleted, and then the
     * core integration object is deleted.
     */
    private void deleteCoreIntegrationAndContents(MDFDeltamodel deltamodel,
                                                  MDFReuseUnit mdfReuseUnit,
                                                  ReuseUnitTempModelArtifactMappingCacheCreator.ReuseUnitTempModelArtifactMappingCache mapping) {
        MDFReuseUnitCoreIntegration coreIntegration = mdfReuseUnit.mdfGetCoreIntegration();
        Collection<MDFObject> reuseUnitCore = mdfReuseUnit.mdfGetReuseUnitCore();
        if (coreIntegration == null || reuseUnitCore == null) {
            return;
        }

        // contains is evaluated on this collection once for every core artifact, so the cost
        // depends on the collection type that the integration returns.
        Collection<MDFObject> coreArtifactsToIntegrate = coreIntegration.mdfGetCoreArtifactsToIntegrate();
        for (MDFObject mdfObject : reuseUnitCore) {
            if (coreArtifactsToIntegrate.contains(mdfObject)) {
                TempModelArtifactMapping tempMapping = mapping.getTempModelArtifactMapping(mdfObject);
                if (tempMapping != null) {
                    // reintegrate
                    getOrCreateCoreIntegration(_reuseUnitInTempModel, deltamodel).mdfGetCoreArtifactsToIntegrate().add(tempMapping.getMappedArtifact());
                } else {
                    // delete in real model
                    deltamodel.addToDeletedObjects(new ObjectData(mdfObject.getUUID(), mdfObject.getXMIID()));
                }
            }
        }

        // delete integration
        deltamodel.addToDeletedObjects(new ObjectData(((MDFObject) coreIntegration).getUUID(), ((MDFObject) coreIntegration).getXMIID()));
    }

    /**
     * Asks the service for a new core integration only when the unit reports none. The new object
     * is added to the delta's created objects so that the delta also carries the object which
     * reintegrated artifacts are added to.
     */
    private MDFReuseUnitCoreIntegration getOrCreateCoreIntegration(MDFReuseUnit mdfReuseUnit, MDFDeltamodel deltamodel) {
        MDFReuseUnitCoreIntegration coreIntegration = mdfReuseUnit.mdfGetCoreIntegration();
        if (coreIntegration == null) {
            coreIntegration = _reuseUnitService.createCoreIntegration(mdfReuseUnit);
            deltamodel.addToCreatedObjectsCollection((MDFObject) coreIntegration);
        }
        return coreIntegration;
    }

    /**
     * Boundary counterpart of getOrCreateCoreIntegration: it creates the integration through the
     * service only when the unit reports none and records the creation in the delta.
     */
    private MDFReuseUnitBoundaryIntegration getOrCreateBoundaryIntegration(MDFReuseUnit mdfReuseUnit, MDFDeltamodel deltamodel) {
        MDFReuseUnitBoundaryIntegration boundaryIntegration = mdfReuseUnit.mdfGetBoundaryIntegration();
        if (boundaryIntegration == null) {
            boundaryIntegration = _reuseUnitService.createBoundaryIntegration(mdfReuseUnit);
            deltamodel.addToCreatedObjectsCollection((MDFObject) boundaryIntegration);
        }
        return boundaryIntegration;
    }

}
