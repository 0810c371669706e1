/*
 * Swaps an element, and each reuse of it, for new objects of another classifier while keeping
 * their identity. For every reuse it creates a replacement through the configured creator, copies
 * attributes, metainfos, relations and ChangedMarker values, and places the replacement under a
 * parent. Replacements first carry temporary UUIDs built from one shared ComposedUUID. Only after
 * all reuses are deleted do the replacements take back the old UUIDs and XMI ids, predecessor
 * reuses lose their newest-revision status, and children moved into a temporary context get their
 * original UUIDs back.
 */
package com.elredor.generalStore.utilities.mofmodel;

import aquintos.core.mm.container.MContainerType;
import aquintos.mdf.IModelAccessSupportKnowledge;
import aquintos.mdf.exception.MDFTypeChangeRelativeRevisionNotAllowedException;
import aquintos.mdf.modification.ModifiableState;
import aquintos.utilities.Pair;
import aquintos.utilities.concurrent.ICallable;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.model.GModelBridgeException;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFFeatured;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFObjectWrapper;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFMarkerAttributeInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;

final class ReplaceCallable<C> implements ICallable<MDFObject, MDFLocalTypeChangeException> {
    /**
     * Method references handed to the MDFObjectUtil copy routines, so every attribute and relation
     * written onto a replacement goes through ReplaceClassifierAttributeSetter and
     * ReplaceClassifierRelationSetter.
     */
    private static final MDFObjectUtil.IAttributeSetter REPLACE_CLASSIFIER_RIGTHS_CHECKING_ATTRIBUTE_SETTER = ReplaceClassifierAttributeSetter::setAttribute;
    private static final MDFObjectUtil.IRelationSetter REPLACE_CLASSIFIER_RIGTHS_CHECKING_RELATION_SETTER = ReplaceClassifierRelationSetter::setRelation;
    private final IInternalMDFOutermostPackage _outermostPackage;
    /**
     * Objects to replace, each getting its own replacement; call returns null unless the source
     * element is one of them.
     */
    private final Set<MDFObject> _reuses;
    /**
     * True when access checking was on and the source was not checked out; with check-in states
     * ignored, it makes every replacement be recorded as missing CHECKED_OUT.
     */
    private final boolean _sourceWasCheckedIn;
    private MDFObject _result = null;
    private final ReplaceClassifierConfiguration<C> _configuration;

    ReplaceCallable(ReplaceClassifierConfiguration<C> configuration, IInternalMDFOutermostPackage outermostPackage, Set<MDFObject> reuses, boolean sourceWasCheckedIn) {
        this._outermostPackage = outermostPackage;
        this._reuses = reuses;
        this._sourceWasCheckedIn = sourceWasCheckedIn;
        this._configuration = configuration;
    }

    @Override
    public MDFObject call() throws MDFLocalTypeChangeException {
        // Maps each replacement to the UUID, XMI id and wrapper its reused object had, for
        // restoring after deletion.
        Map<MDFObject, ReplaceCallable.ReplacedArtifact> sourceToReplacement = new HashMap();
        // Maps children whose context UUID was rewritten to their original UUID; the keys are
        // children, not sources.
        Map<MDFObject, String> sourceToReplacementChildren = new HashMap();
        // One temporary identity shared by all replacements: the source revision and root flag, a
        // fresh object UUID, then a fresh context UUID for non-root sources and a fresh branch
        // UUID when branches are supported.
        ComposedUUID temporaryComposedUUIDForReplacements = new ComposedUUID();
        temporaryComposedUUIDForReplacements.setRevision(this._configuration.getSourceElement().mdfGetRevision());
        temporaryComposedUUIDForReplacements.setRoot(this._configuration.getSourceElement().mdfIsMDFContainerRoot());
        temporaryComposedUUIDForReplacements.setObjectUUID(UUIDFactory.createUUID());
        IModelAccessSupportKnowledge databaseSupportKnowledge = this._outermostPackage.getDB().getDatabaseSupportKnowledge();
        // A relative revision is refused when the database tracks revisions, before any
        // replacement is created.
        if (databaseSupportKnowledge.hasRevisionSupport() && temporaryComposedUUIDForReplacements.isRelativeRevision()) {
            throw new MDFTypeChangeRelativeRevisionNotAllowedException(Messages.getString("ReplaceCallable.illegalForRelativeRevision"));
        } else {
            if (!this._configuration.getSourceElement().mdfIsMDFContainerRoot()) {
                temporaryComposedUUIDForReplacements.setContextUUID(UUIDFactory.createUUID());
            }

            if (databaseSupportKnowledge.hasBranchSupport()) {
                temporaryComposedUUIDForReplacements.setBranchUUID(UUIDFactory.createUUID());
            }

            Iterator iterator = this._reuses.iterator();

            while(iterator.hasNext()) {
                MDFObject reused = (MDFObject)iterator.next();
                // Removed reuses get no copied content, parent or restore entry, but the check for
                // the source element below still applies to them.
                MDFObject replacementElement = this.createReplacementElement(temporaryComposedUUIDForReplacements, reused.mdfGetOutermostPackage());
                if (!reused.mdfIsRemoved()) {
                    copyAttributesMetainfosAndRelations(reused, replacementElement);
                    assignParent(sourceToReplacementChildren, temporaryComposedUUIDForReplacements, reused, replacementElement);
                    sourceToReplacement.put(replacementElement, new ReplaceCallable.ReplacedArtifact(reused));
                }

                // Identity comparison: with three reuses, three replacements are made and only the
                // one built for the source element itself becomes the result.
                if (reused == this._configuration.getSourceElement()) {
                    this._result = replacementElement;
                }
            }

            // Read before deleteReuses runs, while the source element still exists, and used to
            // find its predecessor reuses.
            ComposedUUID sourceElementUUID = ComposedUUIDParser.parseComposedUUID(this._configuration.getSourceElement().getUUID());
            // Originals are deleted first, so the replacements regain their old UUIDs and XMI ids
            // only once no original still carries them; child UUIDs are restored last.
            deleteReuses();
            setPredecessorsToNotLatest(sourceElementUUID, this._outermostPackage);
            updateIgnoreCheckInStatesAndLocksResult(sourceToReplacement);
            iterator = sourceToReplacementChildren.entrySet().iterator();

            // Puts back the UUID each child had before moveObjectToNewParentAndReattachChildren
            // gave it the temporary context UUID.
            while(iterator.hasNext()) {
                Entry<MDFObject, String> entry = (Entry)iterator.next();
                InternalMDFObject mdfObject = (InternalMDFObject)entry.getKey();
                mdfObject.mdfInternalSetUUID(entry.getValue());
            }

            return this._result;
        }
    }

    /**
     * For each replacement, restores the identifiers captured from its reused object. When the
     * package runs with check-in states and locks ignored, it also carries the missing-artefact
     * states recorded for the old object over to the new one.
     */
    private void updateIgnoreCheckInStatesAndLocksResult(Map<MDFObject, ReplaceCallable.ReplacedArtifact> sourceToReplacement) {
        Iterator entryIterator = sourceToReplacement.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Entry<MDFObject, ReplaceCallable.ReplacedArtifact> entry = (Entry)entryIterator.next();
            ReplaceCallable.ReplacedArtifact replacementArtifact = entry.getValue();
            String oldUuid = replacementArtifact._oldUuid;
            String oldXmiId = replacementArtifact._oldXmiId;
            MDFObjectWrapper replacementWrapper = replacementArtifact._wrapper;
            InternalMDFObject mdfObject = (InternalMDFObject)entry.getKey();
            // The UUID is restored only when an old XMI id was captured; the XMI id itself is
            // always written back, even if null.
            if (oldXmiId != null) {
                mdfObject.mdfInternalSetUUID(oldUuid);
            }

            mdfObject.mdfInternalSetXmiId(oldXmiId);
            if (this._outermostPackage.isExecWithIgnoreCheckInStatesAndLocks()) {
                IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = this._outermostPackage.getIgnoreCheckInStatesAndLocksResult();
                MDFObjectWrapper wrapper = mdfObject.wrap();
                // Looked up with the wrapper taken before deletion, since the reused object has
                // been deleted by now.
                EnumSet<ModifiableState> missingArtifactStatesOfReplaced = (EnumSet)ignoreCheckInStatesAndLocksResult.getMissingArtefactsStates().get(replacementWrapper);
                Iterator stateIterator;
                ModifiableState missingState;
                if (missingArtifactStatesOfReplaced != null) {
                    stateIterator = missingArtifactStatesOfReplaced.iterator();

                    while(stateIterator.hasNext()) {
                        missingState = (ModifiableState)stateIterator.next();
                        ignoreCheckInStatesAndLocksResult.putMissingArtefactState(wrapper, missingState);
                    }
                }

                // When the source was checked in, CHECKED_OUT is added as missing for every
                // replacement, on top of the copied states.
                if (this._sourceWasCheckedIn) {
                    ignoreCheckInStatesAndLocksResult.putMissingArtefactState(wrapper, ModifiableState.CHECKED_OUT);
                }
            }
        }

    }

    /**
     * Deletes each reuse that is not already removed. With preserveChildren, every reuse is first
     * detached and then deleted with delete-root generation disabled. Any throwable, checked ones
     * included, leaves unwrapped through sneakyThrow.
     */
    private void deleteReuses() {
        try {
            Iterator iterator = this._reuses.iterator();

            while(iterator.hasNext()) {
                MDFObject reused = (MDFObject)iterator.next();
                if (this._configuration.isPreserveChildren()) {
                    ((InternalMDFObject)reused).mdfDetach();
                }

                if (!reused.mdfIsRemoved()) {
                    if (this._configuration.isPreserveChildren()) {
                        try (MDFAutoCloseable closeable = this._outermostPackage.execWithDisabledDeleteRootGeneration()) {
                            reused.mdfDeleteInContext();
                        }
                    } else {
                        reused.mdfDeleteInContext();
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }

    }

    /**
     * Chooses where a replacement goes. An explicit parent and name from the
     * replacementToNewParent map wins; otherwise, if reattach is on, it takes the reused object's
     * parent. Failing both, it gets its own fresh context UUID and its related objects' container
     * is updated with null.
     */
    private void assignParent(Map<MDFObject, String> sourceToReplacementChildren, ComposedUUID temporaryComposedUUIDForReplacements, MDFObject reused, MDFObject replacementElement) {
        if (this._configuration.getReplacementToNewParent() != null && this._configuration.getReplacementToNewParent().get(reused) != null) {
            Pair<String, MDFObject> newParent = this._configuration.getReplacementToNewParent().get(reused);
            // Pair value2 is the new parent and value1 the name passed along with it.
            MDFObjectUtil.addToParent(replacementElement, (MDFFeatured)newParent.getValue2(), newParent.getValue1());
        } else if (this._configuration.isReattachToParent()) {
            moveObjectToNewParentAndReattachChildren(sourceToReplacementChildren, temporaryComposedUUIDForReplacements, reused, replacementElement);
        } else {
            // Cloned so that this element's context UUID is not left in the shared temporary UUID.
            ComposedUUID uuid = temporaryComposedUUIDForReplacements.clone();
            uuid.setContextUUID(UUIDFactory.createUUID());
            ((InternalMDFObject)replacementElement).mdfInternalSetUUID(uuid.toString());
            ((InternalMDFObject)replacementElement).updateMDFContainerOfRelatedObjects(null);
        }

    }

    /**
     * Puts the replacement under the reused object's parent, with three outcomes. With a composite
     * parent nothing else changes. With no composite but an MContainerType container, it becomes
     * an instance if it may be a container root. With neither, it gets a context UUID and all its
     * non-root descendants are moved into that context.
     */
    private static void moveObjectToNewParentAndReattachChildren(Map<MDFObject, String> sourceToReplacementChildren, ComposedUUID temporaryComposedUUIDForReplacements, MDFObject objectWithTheTargetParent,
                                                                 MDFObject objectToMoveToNewParent) {
        MDFObjectUtil.setSameParentOfElement(objectWithTheTargetParent, objectToMoveToNewParent, true);
        if (objectToMoveToNewParent.refImmediateComposite() == null && objectToMoveToNewParent.mdfGetMDFContainer() instanceof MContainerType) {
            if (objectToMoveToNewParent.mdfIsPossibleMDFContainerRoot()) {
                ((InternalMDFObject)objectToMoveToNewParent).morphToInstance(null);
            }
        } else if (objectToMoveToNewParent.refImmediateComposite() == null) {
            ComposedUUID uuid = temporaryComposedUUIDForReplacements.clone();
            String newContextUUID = uuid.getContextUUID();
            // The shared UUID has no context when the source is a container root, so one is
            // created here.
            if (newContextUUID == null) {
                newContextUUID = UUIDFactory.createUUID();
                uuid.setContextUUID(newContextUUID);
            }

            ((InternalMDFObject)objectToMoveToNewParent).mdfInternalSetUUID(uuid.toString());
            Collection<MDFObject> children = new HashSet();
            MDFObjectUtil.getAllChildrenRecursive(objectToMoveToNewParent, children);
            Iterator childIterator = children.iterator();

            while(childIterator.hasNext()) {
                MDFObject child = (MDFObject)childIterator.next();
                if (!child.mdfIsMDFContainerRoot()) {
                    ComposedUUID parseComposedUUID = ComposedUUIDParser.parseComposedUUID(child.getUUID());
                    parseComposedUUID.setContextUUID(newContextUUID);
                    // The original UUID is saved before rewriting so call can restore it after the
                    // originals are deleted.
                    sourceToReplacementChildren.put(child, child.getUUID());
                    ((InternalMDFObject)child).mdfInternalSetUUID(parseComposedUUID.toString());
                }
            }
        }

    }

    /**
     * Copies content from the reused object to its replacement. ChangedMarker values are recorded
     * first, all markers are cleared after copying, and only the recorded ones are copied back.
     * The replacement therefore ends with the same changed markers as the original, whatever the
     * copying set.
     */
    private void copyAttributesMetainfosAndRelations(MDFObject reused, MDFObject replacementElement) throws MDFLocalTypeChangeException {
        Set<MDFAttributeInfo> setChangedMarkerOfArtifact = getchangedMarkersSetToTrue(reused);
        MDFObjectUtil.copyAllPossibleAttributes(replacementElement, reused, false, true, REPLACE_CLASSIFIER_RIGTHS_CHECKING_ATTRIBUTE_SETTER);
        MDFObjectUtil.copyAllPossibleMetainfos(replacementElement, reused);
        IStatus status = MDFObjectUtil.copyRelations(replacementElement, reused, true, true, false, this._configuration.getFeatureInfosMapping(), REPLACE_CLASSIFIER_RIGTHS_CHECKING_RELATION_SETTER, this._configuration.getNamesOfRelationsToIgnore());
        // Severity 4 is IStatus.ERROR; only an error caused by MDFLocalTypeChangeException aborts,
        // and other statuses let the copy continue.
        if (status.matches(4)) {
            Throwable th = status.getException();
            if (th instanceof MDFLocalTypeChangeException) {
                throw (MDFLocalTypeChangeException)th;
            }
        }

        replacementElement.mdfResetAllMarkerAttributes("ChangedMarker");
        MDFObjectUtil.copyAttributes(replacementElement, reused, true, false, setChangedMarkerOfArtifact, REPLACE_CLASSIFIER_RIGTHS_CHECKING_ATTRIBUTE_SETTER);
    }

    /**
     * Collects the change-marker attributes of the object's class whose marker value is true; an
     * object with none set yields an empty set.
     */
    private static Set<MDFAttributeInfo> getchangedMarkersSetToTrue(MDFObject artifact) {
        Set<MDFAttributeInfo> changedMarkersSetToTrue = new HashSet();
        MDFAttributeInfo[] infos = artifact.mdfGetClass().mdfGetAttributeInfos();
        int length = infos.length;

        for(int i = 0; i < length; ++i) {
            MDFAttributeInfo attribute = infos[i];
            if (MDFObjectUtil.isChangeMarker(attribute) && ((MDFMarkerAttributeInfo)attribute).getMarkerValue(artifact)) {
                changedMarkersSetToTrue.add(attribute);
            }
        }

        return changedMarkersSetToTrue;
    }

    /**
     * Creates one instance of the new classifier in the given package via the configured creator,
     * wrapping GModelBridgeException. It then gives the instance an XMI id and, if the creator
     * left no UUID, the temporary one.
     */
    private MDFObject createReplacementElement(ComposedUUID temporaryComposedUUIDForReplacements, MDFOutermostPackage outermostPackage) throws MDFLocalTypeChangeException {
        MDFObject replacedElement;
        try {
            replacedElement = this._configuration.getObjectCreator().create(outermostPackage, this._configuration.getNewClassifier());
        } catch (GModelBridgeException e) {
            throw new MDFLocalTypeChangeException(e);
        }

        replacedElement.mdfGenXmiId();
        if (!replacedElement.mdfIsPossibleMDFContainerRoot()) {
            // Mutates the shared temporary UUID, so every later replacement and every clone of it
            // is also non-root.
            temporaryComposedUUIDForReplacements.setRoot(false);
        }

        String temporaryVersionIDForReplacements;
        // With reusable container support the composed temporary UUID is used, so several
        // replacements can start with the same string; otherwise each gets a plain fresh UUID.
        if (this._outermostPackage.hasReusableContainerSupport()) {
            temporaryVersionIDForReplacements = temporaryComposedUUIDForReplacements.toString();
        } else {
            temporaryVersionIDForReplacements = UUIDFactory.createUUID();
        }

        if (replacedElement.getUUID() == null) {
            replacedElement.mdfSetUUID(temporaryVersionIDForReplacements);
        }

        return replacedElement;
    }

    /**
     * Clears the newest-revision flag on every predecessor reuse found for the source element's
     * UUID.
     */
    private static void setPredecessorsToNotLatest(ComposedUUID predecessorUUID, MDFOutermostPackage outermostPackage) {
        Set<MDFObject> allPredecessorReuses = MDFObjectUtil.getGetAllPredecessorReuses(outermostPackage, predecessorUUID);
        Iterator iterator = allPredecessorReuses.iterator();

        while(iterator.hasNext()) {
            MDFObject mdfObject = (MDFObject)iterator.next();
            mdfObject.setNewestRevisionStatus(false);
        }

    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Snapshot of a reused object's identifiers and wrapper, taken while the object still exists.
     */
    private static class ReplacedArtifact {
        String _oldUuid;
        String _oldXmiId;
        MDFObjectWrapper _wrapper;

        public ReplacedArtifact(MDFObject artifactToReplace) {
            // mdfGenXmiId is called on the old object, and its return value is what gets restored
            // later.
            this._oldXmiId = artifactToReplace.mdfGenXmiId();
            this._oldUuid = artifactToReplace.getUUID();
            this._wrapper = artifactToReplace.wrap();
        }
    }
}
