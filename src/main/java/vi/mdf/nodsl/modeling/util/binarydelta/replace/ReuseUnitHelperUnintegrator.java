/*
 * Runs unintegration strategies while a delta listener is registered on an outermost package, and
 * keeps every run's results in one set for the lifetime of the instance. The public
 * unintegrateArtifacts uses the listener given at construction. The conflicting-asset path instead
 * makes a fresh visitor for each call, so the added objects and lost relations it reports belong
 * to that run alone, and it wraps them in ReplaceUnintegrationResult. The excluded reuse units are
 * handed to every foreign strategy built here.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.mdf.reuseunit.IReuseUnitService;
import aquintos.mdf.reuseunit.UnintegrationResult;
import aquintos.utilities.status.ResultStatus;
import aquintos.uuid.UUIDFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.mdf.nodsl.modeling.util.binarydelta.listener.LostRelation;
import vi.mdf.nodsl.modeling.util.binarydelta.listener.UnintegrateDuringReplaceFromHistoryVisitor;
import vi.status.nodsl.base.IResultStatus;

public class ReuseUnitHelperUnintegrator {

    /**
     * Prefix of the registration key; a fresh UUID is appended on each call so that concurrent or
     * nested registrations get distinct keys.
     */
    private static final String UNINTEGRATE_LISTENER = "UnintegrateListener";
    /**
     * Grows across all calls and is never cleared here; being a set, equal results are kept once.
     */
    private Set<UnintegrationResult> _unintegrationResults = new HashSet<>();
    private final Set<MDFReuseUnit> _excludedReuseUnits;
    private final UnintegrateDuringReplaceFromHistoryVisitor _unintegrateListener;
    private final IReuseUnitService _reuseUnitService;

    public ReuseUnitHelperUnintegrator(IReuseUnitService reuseUnitService,
                                       UnintegrateDuringReplaceFromHistoryVisitor unintegrateListener,
                                       Set<MDFReuseUnit> excludedReuseUnits) {
        this._reuseUnitService = reuseUnitService;
        this._unintegrateListener = unintegrateListener;
        this._excludedReuseUnits = excludedReuseUnits;
    }

    /**
     * Unintegrates artifacts from the outermost package using the provided strategy and the designated unintegration
     * listener.
     * @param outermostPackage outermost package
     * @param unintegrationStrategy unintegration strategy
     * @return the result status for the unintegration
     */
    public IResultStatus<List<UnintegrationResult>> unintegrateArtifacts(MDFOutermostPackage outermostPackage, IUnintegrationStrategy unintegrationStrategy) {
        return unintegrateArtifacts(outermostPackage, unintegrationStrategy, this._unintegrateListener);
    }

    /**
     * Unintegrates artifacts from the outermost package using the provided strategy and the designated unintegration
     * listener.
     * @param outermostPackage outermost package
     * @param unintegrationStrategy unintegration strategy
     * @param listener unintegration listener
     * @return the result status for the unintegration
     */
    private IResultStatus<List<UnintegrationResult>> unintegrateArtifacts(MDFOutermostPackage outermostPackage, IUnintegrationStrategy unintegrationStrategy, UnintegrateDuringReplaceFromHistoryVisitor listener) {
        // The same id is used for registration and deregistration, so the finally block removes
        // exactly the listener this call added.
        String listenerID = UUIDFactory.createUUID();

        try {
            // Registered before the strategy runs so that the listener observes the model changes
            // that unintegration makes.
            outermostPackage.registerDelta(UNINTEGRATE_LISTENER + listenerID, listener, false);

            IResultStatus<List<UnintegrationResult>> unintegrationResultStatus = unintegrationStrategy.unintegrate();
            // Results are collected only when the strategy returns; if it throws, nothing is added
            // and the exception propagates after deregistration.
            _unintegrationResults.addAll(unintegrationResultStatus.getResult());

            return unintegrationResultStatus;
        } finally {
            // Runs on both success and failure, so the listener does not keep receiving model
            // changes after this call.
            outermostPackage.deregisterDelta(UNINTEGRATE_LISTENER + listenerID, false);
        }
    }

    /**
     * An empty set returns an OK status without running any strategy or registering a listener;
     * otherwise the result carries what the fresh visitor observed.
     */
    public IResultStatus<ReplaceUnintegrationResult> uninterateConflictingAssetsIfNecessary(MDFOutermostPackage outermostPackage, MDFObject reuseUnitArtifactCandidate, Set<MDFReuseUnit> reuseUnitsToUnintegrate) {
        if (!reuseUnitsToUnintegrate.isEmpty()) {
            IUnintegrationStrategy unitegrationStrategy = new ForeignReuseUnitUnintegrationStrategy(_reuseUnitService, reuseUnitArtifactCandidate, reuseUnitsToUnintegrate, _excludedReuseUnits);

            // A new visitor rather than the constructor's listener, so its added objects and lost
            // relations come only from this run.
            UnintegrateDuringReplaceFromHistoryVisitor visitor = new UnintegrateDuringReplaceFromHistoryVisitor();
            IResultStatus<List<UnintegrationResult>> resultStatus = unintegrateArtifacts(outermostPackage, unitegrationStrategy, visitor);

            ReplaceUnintegrationResult result = new ReplaceUnintegrationResult(visitor.getAddedObjects(), visitor.getLostRelations());
            return new ResultStatus<>(resultStatus, result);
        }
        return ResultStatus.createOK();
    }

    /**
     * Returns the live set, not a copy, so callers see results added by later calls.
     */
    public Set<UnintegrationResult> getUnintegrationResults() {
        return _unintegrationResults;
    }

    /**
     * Pairs the objects added and the relations lost during one conflicting-asset unintegration
     * run.
     */
    public static class ReplaceUnintegrationResult {
        private final Set<MDFObject> _addedObjects;
        private final Set<LostRelation> _lostRelations;

        public ReplaceUnintegrationResult(Set<MDFObject> addedObjects, Set<LostRelation> lostRelations) {
            this._addedObjects = addedObjects;
            this._lostRelations = lostRelations;
        }

        public Set<MDFObject> getAddedObjects() {
            return _addedObjects;
        }

        public Set<LostRelation> getLostRelations() {
            return _lostRelations;
        }
    }
}
