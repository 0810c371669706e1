package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerType;
import aquintos.deltamodel.DeltaModelMergeResult;
import aquintos.deltamodel.ObjectData;
import aquintos.deltamodel.data.BinaryModelWrapper;
import aquintos.deltamodel.data.IBinaryModelWrapper;
import aquintos.deltamodel.data.IRevertInfo;
import aquintos.deltamodel.data.IRevertSettings;
import aquintos.log.Log;
import aquintos.mdf.mmregistry.IDeltaModelReplaceTransformationTypeOfContainerProvider;
import aquintos.mdf.mmregistry.ISubModelContextKnowledge;
import aquintos.mdf.modification.ModifiableObjectWrapper;
import aquintos.mdf.modification.ModifiableState;
import aquintos.mm.impl.m2m.rm3.core.IOutermostPackage;
import aquintos.utilities.status.ResultStatus;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;

import vi.info.service.IMDFInfoService;
import vi.info.service.MDFInfoServiceFactory;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltaModelBinaryTransformation;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltaModelBinaryTransformation.RevertEnvironment;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltamodel;
import vi.mdf.nodsl.modeling.util.binarydelta.TypeLocalizationCandidate;
import vi.mdf.nodsl.modeling.util.binarydelta.TypeLocalizer;
import vi.mdf.nodsl.modeling.util.binarydelta.listener.LostRelation;
import vi.mdf.nodsl.modeling.util.container.MContainerUtil;
import vi.mdf.nodsl.modeling.util.modification.ModifiableStateUtil;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitUtility;
import vi.status.nodsl.base.IResultStatus;

/**
 * Brings the artifacts of a binary delta model into a target outermost package as replacements.
 * <p>
 * The delivered binary delta is read into a temporary model first. There the delivered artifacts
 * are matched with the artifacts they replace (the source artifacts) and get their identity in
 * the target: context UUID, local reuse sequence and XMI id (see
 * {@link #matchAndFixContextAndXMIIDsOfSubTree}). The external relations of the source artifacts
 * are restored on the replacements ({@link #executeReplace}). The temporary model is then
 * converted into a new binary delta ({@link #convertTempOutermostToModelWrapper}) and that delta is
 * reverted into the target package with a configured revert environment
 * ({@link #configureRevertEnvironment}). Afterwards types referenced from a foreign submodel
 * context are localized, type-of relations that would otherwise be lost are reconnected, and the
 * result reports the replaced artifacts and the UUID and XMI id changes.
 * </p>
 * <p>
 * Subclasses adapt the steps through the protected hooks, e.g. to bring in artifacts from the
 * history as new artifacts instead of replacing existing ones.
 * </p>
 */
public class MDFDeltaModelReplaceTransformation {

	private static final String PLUGIN_ID = "vi.mdf.nodsl.modeling.legacy.util"; //$NON-NLS-1$

	/**
	 * Generated XMI ids start with this prefix, so they never start with a digit.
	 */
	private static final String XMI_ID_PREFIX = "_"; //$NON-NLS-1$

	/**
	 * The target outermost package the artifacts are brought into.
	 */
	protected final IInternalMDFOutermostPackage _outermostPackage;

	/**
	 * The artifacts added or changed in the target package by the last revert.
	 */
	private ReplacedArtifacts _replacedArtifacts = new ReplacedArtifacts();

	/**
	 * What the current run collects: XMI id and UUID changes, potentially lost type-of relations,
	 * relations lost because of a metaclass conflict, the additional artifacts container.
	 */
	private MDFDeltaModelReplaceTransformationExecutionEnvironment _executionEnvironment = new MDFDeltaModelReplaceTransformationExecutionEnvironment();

	/**
	 * @param outermostPackage
	 *            the target outermost package the artifacts are brought into
	 */
	public MDFDeltaModelReplaceTransformation(final MDFOutermostPackage outermostPackage) {
		_outermostPackage = (IInternalMDFOutermostPackage) outermostPackage;
	}

	/**
	 * Generates an XMI id that is used neither in the target package nor in the temporary package
	 * (neither by an object nor by a proxy).
	 *
	 * @param targetOutermostPackage
	 *            the package the artifact is brought into
	 * @param tempOutermostPackage
	 *            the temporary package holding the artifact
	 * @return the new XMI id
	 */
	public static String generateXmiId(final MDFOutermostPackage targetOutermostPackage,
			final MDFOutermostPackage tempOutermostPackage) {
		String xmiId;
		do {
			xmiId = XMI_ID_PREFIX + UUIDFactory.createUUID();
		} while (isXmiIdUsed(targetOutermostPackage, xmiId) || isXmiIdUsed(tempOutermostPackage, xmiId));
		return xmiId;
	}

	private static boolean isXmiIdUsed(final MDFOutermostPackage outermostPackage, final String xmiId) {
		if (outermostPackage == null) {
			return false;
		}
		if (outermostPackage.getElementByXmiId(xmiId) != null) {
			return true;
		}
		return outermostPackage instanceof IInternalMDFOutermostPackage
				&& ((IInternalMDFOutermostPackage) outermostPackage).getProxy(xmiId) != null;
	}

	/**
	 * @return the service that posts to the information view, or null if it is not available
	 */
	public static IMDFInfoService getMdfInfoViewService() {
		try {
			return MDFInfoServiceFactory.getInfoService();
		} catch (final RuntimeException e) {
			Log.logException("information view service not available", e); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * @return the XMI ids of the artifacts added or changed in the target package by the last
	 *         revert; empty before the first one
	 */
	public ReplacedArtifacts getReplacedArtifacts() {
		return _replacedArtifacts;
	}

	/**
	 * Brings the artifacts of the binary delta of the revert info into the target package, with
	 * the given artifact as the base: its counterpart among the delivered artifacts and everything
	 * below get their identity in the target from the given artifact and the artifacts below it.
	 * No artifact of the target package is handed in to be replaced in place; the given artifact
	 * may lie in another package (e.g. a history model).
	 *
	 * @param monitor
	 *            the progress monitor, checked for cancellation between the steps
	 * @param revertInfo
	 *            the binary delta with the delivered artifacts and the revert settings
	 * @param baseElement2Handle
	 *            the artifact whose counterpart is the base of the delivered artifacts
	 * @return the result with the replaced artifacts and the UUID and XMI id changes; an error
	 *         status if a step failed, a cancel status if the monitor was canceled
	 */
	public IResultStatus<RevertResultWrapper> revertWithoutObject(final IProgressMonitor monitor,
			final IRevertInfo revertInfo, final MDFObject baseElement2Handle) {
		_replacedArtifacts = new ReplacedArtifacts();
		_executionEnvironment = new MDFDeltaModelReplaceTransformationExecutionEnvironment();
		try {
			final MDFOutermostPackage tempOutermost = MDFObjectUtil.getTemporaryOutermostPackage(_outermostPackage);
			final IStatus readStatus = readIntoTempOutermost(monitor, revertInfo, tempOutermost);
			if (!readStatus.isOK()) {
				return ResultStatus.createResultStatus(readStatus, null);
			}
			if (monitor.isCanceled()) {
				return ResultStatus.createResultStatus(Status.CANCEL_STATUS, null);
			}

			final MDFObject baseObjectInTempModel = getBaseObjectOfTempModel(tempOutermost, baseElement2Handle);
			if (baseObjectInTempModel == null) {
				return createErrorStatus(Messages.getString("MDFDeltaModelReplaceTransformation.error.baseObjectNotFound", //$NON-NLS-1$
						baseElement2Handle == null ? null : baseElement2Handle.getXMIID()));
			}

			final MDFDeltamodel delta = new MDFDeltamodel();
			final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates = new HashMap<>();
			final List<MDFObject> deliveredArtifacts = collectSubtree(baseObjectInTempModel);
			final Set<String> deliveredUUIDs = new HashSet<>();
			for (final MDFObject deliveredArtifact : deliveredArtifacts) {
				deliveredUUIDs.add(deliveredArtifact.getUUID());
			}
			final IStatus matchStatus = matchAndFixContextAndXMIIDsOfSubTree(deliveredUUIDs, baseElement2Handle,
					baseObjectInTempModel, OpenAssociationCalculator.calculateOpenAssociations(baseElement2Handle), delta,
					requiredModifiableStates, true, true);
			if (!matchStatus.isOK()) {
				return ResultStatus.createResultStatus(matchStatus, null);
			}
			final Set<String> typesWithNewContext = isCreateNewContextForTypes()
					? createNewContextForTypes(deliveredArtifacts, delta)
					: Collections.<String>emptySet();
			if (monitor.isCanceled()) {
				return ResultStatus.createResultStatus(Status.CANCEL_STATUS, null);
			}

			final MDFDeltaModelBinaryTransformation transformation = new MDFDeltaModelBinaryTransformation(false, true);
			final BinaryModelWrapper resultModelWrapper = new BinaryModelWrapper();
			convertTempOutermostToModelWrapper(tempOutermost, transformation, resultModelWrapper, delta);
			if (monitor.isCanceled()) {
				return ResultStatus.createResultStatus(Status.CANCEL_STATUS, null);
			}

			final RevertEnvironment revertEnvironment = RevertEnvironment.createDefaultRevertEnvironment();
			configureRevertEnvironment(revertEnvironment, revertInfo);
			final DeltaModelMergeResult<MDFDeltamodel> mergeResult = transformation.revert(monitor, resultModelWrapper,
					_outermostPackage, revertEnvironment);
			_replacedArtifacts = transformation.getReplacedArtifacts();
			final DeltaModelMergeResult.MergeStatus mergeStatus = mergeResult.getMergeStatus();
			if (mergeStatus != DeltaModelMergeResult.MergeStatus.MERGE_SUCCESS
					&& mergeStatus != DeltaModelMergeResult.MergeStatus.EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED) {
				return createErrorStatus(Messages.getString("MDFDeltaModelReplaceTransformation.error.revert", mergeStatus)); //$NON-NLS-1$
			}

			final Map<String, String> oldToNewXmiId = calculateOldToNewXmiIds(transformation.getBmwToNewXmiId());
			final MDFObject baseObjectInTarget = _outermostPackage.getElementByXmiId(
					getNewXmiId(baseObjectInTempModel.getXMIID(), transformation.getBmwToNewXmiId()));
			revertEnvironment.setBaseObjectToRevert(baseObjectInTarget);
			if (baseObjectInTarget != null) {
				placeTypesWithNewContext(typesWithNewContext, transformation.getBmwToNewXmiId(), revertEnvironment,
						baseObjectInTarget);
				localizeTypes(revertEnvironment, baseObjectInTarget);
			}
			reconnectPotentialLostTypeEndRelations(oldToNewXmiId);

			final RevertResultWrapper result = new RevertResultWrapper(_replacedArtifacts, new HashSet<>(),
					new HashSet<>(), _executionEnvironment.getVersionChangedUUIDs(),
					revertEnvironment.getAdditionalArtifactsContainer(), transformation.getReplacedClassifiers());
			result.setOldUUIDbyNewUUID(_executionEnvironment.calculateOldUUIDbyNewUUIDMap());
			result.setOldToNewXmiId(oldToNewXmiId);
			return ResultStatus.createResultStatus(Status.OK_STATUS, result);
		} catch (final OperationCanceledException e) {
			return ResultStatus.createResultStatus(Status.CANCEL_STATUS, null);
		} catch (final RuntimeException e) {
			final String message = Messages.getString("MDFDeltaModelReplaceTransformation.error.unexpected"); //$NON-NLS-1$
			Log.logException(message, e);
			return ResultStatus.createResultStatus(new Status(IStatus.ERROR, PLUGIN_ID, message, e), null);
		}
	}

	/**
	 * Reverts the binary delta of the revert info into the (empty) temporary package.
	 */
	private static IStatus readIntoTempOutermost(final IProgressMonitor monitor, final IRevertInfo revertInfo,
			final MDFOutermostPackage tempOutermost) {
		final IBinaryModelWrapper binaryModelWrapper = revertInfo.getBinaryModelWrapper();
		if (binaryModelWrapper == null) {
			return new Status(IStatus.ERROR, PLUGIN_ID,
					Messages.getString("MDFDeltaModelReplaceTransformation.error.noBinaryModel")); //$NON-NLS-1$
		}
		final RevertEnvironment tempEnvironment = RevertEnvironment.createDefaultRevertEnvironment();
		tempEnvironment.setLogMultipleRootsAfterMerge(false);
		final DeltaModelMergeResult<MDFDeltamodel> tempResult = new MDFDeltaModelBinaryTransformation().revert(monitor,
				binaryModelWrapper, tempOutermost, tempEnvironment);
		final DeltaModelMergeResult.MergeStatus mergeStatus = tempResult.getMergeStatus();
		// An empty delta leaves the temporary model empty; the missing base object is reported then.
		if (mergeStatus != DeltaModelMergeResult.MergeStatus.MERGE_SUCCESS
				&& mergeStatus != DeltaModelMergeResult.MergeStatus.EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED) {
			return new Status(IStatus.ERROR, PLUGIN_ID,
					Messages.getString("MDFDeltaModelReplaceTransformation.error.readIntoTempModel", mergeStatus)); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}

	/**
	 * Matches the delivered artifacts below the replacement with the artifacts below the source
	 * and gives each delivered artifact its identity in the target.
	 * <p>
	 * The source and the replacement are matched with each other; below them an artifact is
	 * matched with the source artifact of the same type UUID. {@link #handleChangedSourceObject}
	 * is called for each matched pair, parents before children; a delivered artifact without a
	 * counterpart is recorded as created and gets a new XMI id if its XMI id is taken in the
	 * target. If the replacement takes over the XMI id of a source in the target package (a
	 * replacement in place), the source artifacts without a counterpart are recorded as removed.
	 * The UUID and XMI id changes of the delivered artifacts are recorded (see
	 * {@link #handleChangedUuid}), and the open external relations of the matched source
	 * artifacts are handed to {@link #executeReplace} unless their target is among the given UUIDs
	 * (and so comes along with the delivered artifacts). Relations towards a type instance that
	 * might get lost are kept to be reconnected after the revert.
	 * </p>
	 *
	 * @param coreUUIDs
	 *            the UUIDs of the delivered artifacts whose relations come along with them
	 * @param source
	 *            the artifact to be replaced
	 * @param replacement
	 *            its delivered counterpart in the temporary model
	 * @param openAssociationCalculationResult
	 *            the open associations of the source artifacts, may be null
	 * @param delta
	 *            the delta model recording what is to be created, changed and removed
	 * @param requiredModifiableStates
	 *            collects the states the target artifacts must be in for the replace
	 * @param calculateLocalReuseSequenceNumber
	 *            whether replacing container roots get a new local reuse sequence below the
	 *            parent of the source instead of the one of the source
	 * @param forceNewXmiId
	 *            whether the replacements get new XMI ids instead of those of the sources
	 * @return OK, or the status of the failed step
	 */
	public IStatus matchAndFixContextAndXMIIDsOfSubTree(final Set<String> coreUUIDs, final MDFObject source,
			final MDFObject replacement, final OpenAssociationCalculationResult openAssociationCalculationResult,
			final MDFDeltamodel delta,
			final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates,
			final boolean calculateLocalReuseSequenceNumber, final boolean forceNewXmiId) {
		try {
			final List<MDFObject> replacementArtifacts = collectSubtree(replacement);
			final Map<MDFObject, String> originalUUIDs = new LinkedHashMap<>();
			for (final MDFObject replacementArtifact : replacementArtifacts) {
				originalUUIDs.put(replacementArtifact, replacementArtifact.getUUID());
			}
			final List<MDFObject> sourceArtifacts = collectSubtree(source);
			final Map<String, MDFObject> sourceArtifactsByTypeUUID = new HashMap<>();
			for (final MDFObject sourceArtifact : sourceArtifacts) {
				final String typeUUID = sourceArtifact.mdfGetTypeUUID();
				if (sourceArtifact != source && typeUUID != null) {
					sourceArtifactsByTypeUUID.putIfAbsent(typeUUID, sourceArtifact);
				}
			}

			final Set<MDFObject> matchedSourceArtifacts = new HashSet<>();
			final Map<MDFObject, Collection<ReplaceOpenAssociationInformation>> replacementWithExternalRelations = new LinkedHashMap<>();
			for (final MDFObject replacementArtifact : replacementArtifacts) {
				final MDFObject sourceArtifact = replacementArtifact == replacement ? source
						: removeMatchingSourceArtifact(sourceArtifactsByTypeUUID, replacementArtifact);
				if (sourceArtifact == null) {
					handleNewReplacementArtifact(replacementArtifact, delta);
					continue;
				}
				matchedSourceArtifacts.add(sourceArtifact);
				final String sourceXmiId = sourceArtifact.getXMIID();
				handleChangedSourceObject(delta, sourceArtifact, replacementArtifact, requiredModifiableStates,
						calculateLocalReuseSequenceNumber, forceNewXmiId);
				_executionEnvironment.addXmiIdChange(sourceXmiId, replacementArtifact.getXMIID());
				if (!sourceXmiId.equals(replacementArtifact.getXMIID())) {
					_executionEnvironment.addForcedNewXMIId(replacementArtifact.getXMIID());
				}
				if (replacementArtifact.mdfIsMDFContainerRoot() && isInTarget(sourceArtifact)
						&& !ComposedUUIDParser.extractVersionID(sourceArtifact.getUUID())
								.equals(ComposedUUIDParser.extractVersionID(replacementArtifact.getUUID()))) {
					_executionEnvironment.addVersionChangedUUID(replacementArtifact.getUUID());
				}
				collectExternalRelations(coreUUIDs, sourceArtifact, replacementArtifact, openAssociationCalculationResult,
						replacementWithExternalRelations);
			}

			for (final Map.Entry<MDFObject, String> originalUUID : originalUUIDs.entrySet()) {
				final String newUUID = originalUUID.getKey().getUUID();
				if (originalUUID.getValue() != null && newUUID != null && !originalUUID.getValue().equals(newUUID)) {
					_executionEnvironment.addUUIDChange(originalUUID.getValue(), newUUID);
					handleChangedUuid(originalUUID.getValue(), newUUID);
				}
			}

			// In place only: the replacement took over the XMI id of a source in the target.
			if (isInTarget(source) && source.getXMIID().equals(replacement.getXMIID())) {
				for (final MDFObject sourceArtifact : sourceArtifacts) {
					if (!matchedSourceArtifacts.contains(sourceArtifact)) {
						delta.addToDeletedObjects(new ObjectData(sourceArtifact.getUUID(), sourceArtifact.getXMIID()));
						ModifiableStateUtil.addRequiredModifiableState(requiredModifiableStates,
								sourceArtifact.refImmediateComposite(), ModifiableState.EDITABLE_CONTENT);
					}
				}
			}

			return executeReplace(replacement, replacementWithExternalRelations);
		} catch (final RuntimeException e) {
			final String message = Messages.getString("MDFDeltaModelReplaceTransformation.error.unexpected"); //$NON-NLS-1$
			Log.logException(message, e);
			return new Status(IStatus.ERROR, PLUGIN_ID, message, e);
		}
	}

	/**
	 * Takes the source artifact of the same type UUID out of the index; null if there is none.
	 */
	private static MDFObject removeMatchingSourceArtifact(final Map<String, MDFObject> sourceArtifactsByTypeUUID,
			final MDFObject replacementArtifact) {
		final String typeUUID = replacementArtifact.mdfGetTypeUUID();
		return typeUUID == null ? null : sourceArtifactsByTypeUUID.remove(typeUUID);
	}

	/**
	 * A delivered artifact without a counterpart is new in the target. It keeps its identity; only
	 * an XMI id already taken in the target is replaced by a new one.
	 */
	private void handleNewReplacementArtifact(final MDFObject replacementArtifact, final MDFDeltamodel delta) {
		final String xmiId = replacementArtifact.getXMIID();
		if (isXmiIdUsed(_outermostPackage, xmiId)) {
			final String newXmiId = generateXmiId(_outermostPackage, replacementArtifact.mdfGetOutermostPackage());
			((InternalMDFObject) replacementArtifact).mdfInternalSetXmiId(newXmiId);
			_executionEnvironment.addXmiIdChange(xmiId, newXmiId);
			_executionEnvironment.addForcedNewXMIId(newXmiId);
		}
		delta.addToCreatedObjectsCollection(replacementArtifact.getUUID());
	}

	/**
	 * Keeps the open external relations of the source artifact that the replacement has to take
	 * over. Relations to a delivered artifact come along with the delivery; relations towards a
	 * type instance that might get lost are reconnected after the revert.
	 */
	private void collectExternalRelations(final Set<String> coreUUIDs, final MDFObject sourceArtifact,
			final MDFObject replacementArtifact, final OpenAssociationCalculationResult openAssociationCalculationResult,
			final Map<MDFObject, Collection<ReplaceOpenAssociationInformation>> replacementWithExternalRelations) {
		if (openAssociationCalculationResult == null) {
			return;
		}
		final Collection<ReplaceOpenAssociationInformation> externalRelations = openAssociationCalculationResult
				.getOpenExternalAssociationsForSourceXmiid(sourceArtifact.getXMIID());
		final List<ReplaceOpenAssociationInformation> relationsToTakeOver = new ArrayList<>();
		for (final ReplaceOpenAssociationInformation externalRelation : externalRelations) {
			if (externalRelation.isPotentialLostTypeInstance()) {
				_executionEnvironment.addPotentialLostTypeEndRelation(externalRelation);
			} else if (externalRelation._targetUuid == null || !coreUUIDs.contains(externalRelation._targetUuid)) {
				relationsToTakeOver.add(externalRelation);
			}
		}
		if (!relationsToTakeOver.isEmpty()) {
			replacementWithExternalRelations.put(replacementArtifact, relationsToTakeOver);
		}
	}

	/**
	 * Gives the replacement the identity of the source it replaces; called for each matched pair,
	 * parents before children.
	 * <p>
	 * A replacing container root takes the context UUID of the source and either its local reuse
	 * sequence or, if asked for, a new one below the parent of the source (see
	 * {@link #calculateLocalReuseSequenceNumber}). The replacement takes the XMI id of the source
	 * or, if forced, a new one. A source in the target package has to be locked; with its XMI id
	 * taken over the replacement is recorded as a change of it (and a UUID change if the UUIDs
	 * differ), with a new XMI id the replacement is created and the source removed. A source in
	 * another package is not touched; the replacement is recorded as created.
	 * </p>
	 *
	 * @param deltamodel
	 *            the delta model recording what is to be created, changed and removed
	 * @param source
	 *            the replaced artifact
	 * @param replacement
	 *            the delivered artifact in the temporary model
	 * @param requiredModifiableStates
	 *            collects the states the target artifacts must be in for the replace
	 * @param calculateLocalReuseSequenceNumber
	 *            whether a replacing container root gets a new local reuse sequence
	 * @param forceNewXmiId
	 *            whether the replacement gets a new XMI id
	 */
	protected void handleChangedSourceObject(final MDFDeltamodel deltamodel, final MDFObject source,
			final MDFObject replacement,
			final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates,
			final boolean calculateLocalReuseSequenceNumber, final boolean forceNewXmiId) {
		final boolean sourceInTarget = isInTarget(source);
		if (replacement.mdfIsMDFContainerRoot()) {
			final String sourceContextUUID = ComposedUUIDParser.extractContextUUID(source.getUUID());
			if (sourceContextUUID != null
					&& !sourceContextUUID.equals(ComposedUUIDParser.extractContextUUID(replacement.getUUID()))) {
				((InternalMDFObject) replacement).mdfChangeContextUUID(sourceContextUUID);
			}
			final int localReuseSequence = calculateLocalReuseSequenceNumber
					? calculateLocalReuseSequenceNumber(source.refImmediateComposite(), replacement)
					: ComposedUUIDParser.extractLocalReuseSequence(source.getUUID());
			if (localReuseSequence != replacement.mdfGetMDFContainer().mdfGetLocalReuseSequence()) {
				((InternalMDFObject) replacement).mdfChangeLocalReuseSequence(localReuseSequence);
			}
		}

		final String xmiId = forceNewXmiId
				? generateXmiId(_outermostPackage, replacement.mdfGetOutermostPackage())
				: source.getXMIID();
		if (!xmiId.equals(replacement.getXMIID())) {
			((InternalMDFObject) replacement).mdfInternalSetXmiId(xmiId);
		}

		if (!sourceInTarget) {
			deltamodel.addToCreatedObjectsCollection(replacement.getUUID());
			return;
		}
		ModifiableStateUtil.addRequiredModifiableState(requiredModifiableStates, source, ModifiableState.LOCKED_ONLY);
		if (forceNewXmiId) {
			deltamodel.addToCreatedObjectsCollection(replacement.getUUID());
			deltamodel.addToDeletedObjects(new ObjectData(source.getUUID(), source.getXMIID()));
			ModifiableStateUtil.addRequiredModifiableState(requiredModifiableStates, source.refImmediateComposite(),
					ModifiableState.EDITABLE_CONTENT);
		} else {
			if (!source.getUUID().equals(replacement.getUUID())) {
				deltamodel.addChangedUUIDMap(source.getUUID(), replacement.getUUID());
			}
			deltamodel.addToChangedObjectsCollection(replacement.getUUID());
		}
	}

	/**
	 * Calculates the local reuse sequence a replacing container root gets below the given parent
	 * in the target: one that no other reuse of the same container there uses. If the target holds
	 * no reuse of the container yet, or there is no parent, the replacement keeps its own.
	 *
	 * @param parent
	 *            the parent of the replacement in the target, may be null
	 * @param replacement
	 *            the replacing container root
	 * @return the local reuse sequence
	 */
	protected int calculateLocalReuseSequenceNumber(final MDFObject parent, final MDFObject replacement) {
		final int currentLocalReuseSequence = replacement.mdfGetMDFContainer().mdfGetLocalReuseSequence();
		if (parent == null) {
			return currentLocalReuseSequence;
		}
		final MContainerType<?> containerTypeInTarget = parent.mdfGetOutermostPackage()
				.getReusableContainerByUUID(ComposedUUIDParser.extractVersionID(replacement.getUUID()));
		if (containerTypeInTarget == null) {
			return currentLocalReuseSequence;
		}
		return MContainerUtil.calculateNewLocalReuseSequence(containerTypeInTarget, parent.mdfGetMDFContainer(), null);
	}

	/**
	 * Hook called for each delivered artifact whose UUID the transformation changed, once the
	 * change is recorded in the execution environment. The base does nothing more.
	 *
	 * @param oldUuid
	 *            the UUID the artifact was delivered with
	 * @param newUuid
	 *            the UUID it has now
	 */
	protected void handleChangedUuid(final String oldUuid, final String newUuid) {
		// nothing to do in the base
	}

	/**
	 * Restores the open external relations of the replaced artifacts on their replacements in the
	 * temporary model, so the revert brings them into the target: each relation leads to the
	 * target artifact in the temporary model or, if it is not there, to a proxy with its XMI id.
	 * Relations the metaclass of a replacement does not know are recorded as lost because of a
	 * metaclass conflict.
	 *
	 * @param replacement
	 *            the replacement at the top of the delivered subtree
	 * @param replacementWithExternalRelationsInReplacementModel
	 *            each replacement with the external relations of the artifact it replaces
	 * @return OK
	 */
	protected IStatus executeReplace(final MDFObject replacement,
			final Map<MDFObject, Collection<ReplaceOpenAssociationInformation>> replacementWithExternalRelationsInReplacementModel) {
		final IInternalMDFOutermostPackage tempOutermost = (IInternalMDFOutermostPackage) replacement.mdfGetOutermostPackage();
		for (final Map.Entry<MDFObject, Collection<ReplaceOpenAssociationInformation>> entry : replacementWithExternalRelationsInReplacementModel
				.entrySet()) {
			for (final ReplaceOpenAssociationInformation externalRelation : entry.getValue()) {
				restoreExternalRelation(tempOutermost, entry.getKey(), externalRelation);
			}
		}
		return Status.OK_STATUS;
	}

	@SuppressWarnings("unchecked")
	private void restoreExternalRelation(final IInternalMDFOutermostPackage tempOutermost,
			final MDFObject replacementArtifact, final ReplaceOpenAssociationInformation externalRelation) {
		final MDFRelationInfo relationInfo = MDFObjectUtil.getMDFRelationInfo(replacementArtifact,
				externalRelation._targetRoleName);
		if (relationInfo == null) {
			final MDFObject sourceInTarget = _outermostPackage.getElementByXmiId(externalRelation._sourceXmiid);
			final MDFObject targetInTarget = _outermostPackage.getElementByXmiId(externalRelation._targetXmiid);
			if (sourceInTarget != null && targetInTarget != null) {
				_executionEnvironment.addLostRelationsBecauseOfMetaClassConflict(new LostRelation(sourceInTarget,
						MDFObjectUtil.shortenName(externalRelation._targetRoleName), targetInTarget));
			}
			return;
		}
		Object target = tempOutermost.getElementByXmiId(externalRelation._targetXmiid);
		if (target == null) {
			target = tempOutermost.getProxy(externalRelation._targetXmiid);
		}
		if (target == null) {
			target = tempOutermost.createMDFObjectProxy(externalRelation._targetXmiid);
		}
		if (relationInfo.isToTargetMultiple()) {
			final Collection<Object> targets = (Collection<Object>) replacementArtifact.mdfGetValue(relationInfo);
			if (!targets.contains(target)) {
				targets.add(target);
			}
		} else if (replacementArtifact.mdfGetValue(relationInfo) == null) {
			replacementArtifact.mdfSetValue(relationInfo.getName(), target);
		}
	}

	/**
	 * Finds the counterpart of the given artifact among the delivered artifacts: the artifact with
	 * the same UUID.
	 *
	 * @param tempOutermost
	 *            the temporary package holding the delivered artifacts
	 * @param baseElement2Handle
	 *            the artifact whose counterpart is searched
	 * @return the counterpart, null if there is none
	 */
	protected MDFObject getBaseObjectOfTempModel(final MDFOutermostPackage tempOutermost,
			final MDFObject baseElement2Handle) {
		if (baseElement2Handle == null) {
			return null;
		}
		return tempOutermost.getElementByUUID(baseElement2Handle.getUUID());
	}

	/**
	 * @return the name of a container created for additional artifacts (e.g. localized types): the
	 *         import package name with the current time
	 */
	protected String generateNameForAdditionalArtifactsContainer() {
		return MDFDeltaModelReplaceUtility.generateNameForAdditionalArtifactsContainer();
	}

	/**
	 * Whether the types the delivered artifacts refer to (the delivered ones outside the base
	 * subtree) get a new context, i.e. are brought in as new artifacts instead of being shared,
	 * and are placed in the additional artifacts container if they have no parent in the target.
	 * Without new contexts, types that lie in a foreign submodel context after the revert are
	 * localized.
	 *
	 * @return false in the base
	 */
	protected boolean isCreateNewContextForTypes() {
		return false;
	}

	/**
	 * Converts what the delta model lists of the temporary model into the binary model wrapper.
	 *
	 * @param tempOutermost
	 *            the temporary package holding the delivered artifacts
	 * @param transformation
	 *            the transformation that converts and, afterwards, reverts
	 * @param resultModelWrapper
	 *            receives the binary delta
	 * @param delta
	 *            the delta model listing the artifacts to create, change and remove
	 * @throws MDFRuntimeException
	 *             if the conversion fails
	 */
	protected void convertTempOutermostToModelWrapper(final MDFOutermostPackage tempOutermost,
			final MDFDeltaModelBinaryTransformation transformation, final BinaryModelWrapper resultModelWrapper,
			final MDFDeltamodel delta) {
		final IStatus status = transformation.convert(delta, (IOutermostPackage<?>) tempOutermost, resultModelWrapper);
		if (!status.isOK()) {
			throw new MDFRuntimeException(Messages.getString("MDFDeltaModelReplaceTransformation.error.conversion", //$NON-NLS-1$
					status.getMessage()));
		}
	}

	/**
	 * Configures the revert into the target package: the revert settings of the revert info
	 * (overwriting of context attributes, head replace from predecessor) apply, the merged changes
	 * count as changes of the model, the lock and checkout flags of the delivered artifacts are not
	 * taken over, compatible type-of relations are kept (unless types get new contexts), and
	 * additional roots are not reported since parents may be set afterwards.
	 *
	 * @param revertEnvironment
	 *            the environment of the revert into the target
	 * @param revertInfo
	 *            the revert info handed to the transformation
	 */
	protected void configureRevertEnvironment(final MDFDeltaModelBinaryTransformation.RevertEnvironment revertEnvironment,
			final IRevertInfo revertInfo) {
		final IRevertSettings revertSettings = revertInfo.getRevertSettings();
		if (revertSettings != null) {
			revertEnvironment.setOverwriteContextAttributes(revertSettings.isOverwriteContextAttributes());
			revertEnvironment.setHeadReplace(revertSettings.isHeadReplaceFromPredecessor());
		}
		revertEnvironment.setCollectModelChanges(true);
		revertEnvironment.setMergeDbConcerningObjectFlags(false);
		revertEnvironment.setPreserveCompatibleTypesOfs(!isCreateNewContextForTypes());
		revertEnvironment.setLogMultipleRootsAfterMerge(false);
	}

	/**
	 * Gives the delivered types referred to from the delivered artifacts, outside of them, a new
	 * context: each container of such a type (with its child containers) gets a new context UUID
	 * and new XMI ids, and its artifacts are recorded as created. Types of singletons and of the
	 * common model area stay shared.
	 *
	 * @return the XMI ids of the type container roots (in the temporary model)
	 */
	private Set<String> createNewContextForTypes(final List<MDFObject> deliveredArtifacts, final MDFDeltamodel delta) {
		final Set<MDFObject> deliveredArtifactSet = new HashSet<>(deliveredArtifacts);
		final Set<MDFObject> typeRoots = new LinkedHashSet<>();
		for (final MDFObject deliveredArtifact : deliveredArtifacts) {
			for (final MDFReference typeReference : deliveredArtifact.mdfReferences(MDFReferenceIteratorKind.TYPE_OF, false)) {
				for (final MDFObject type : typeReference) {
					final MDFObject typeRoot = type.mdfGetMDFContainer().mdfGetRoot();
					if (!deliveredArtifactSet.contains(type) && !deliveredArtifactSet.contains(typeRoot)
							&& isTypeToGetNewContext(typeRoot)) {
						typeRoots.add(typeRoot);
					}
				}
			}
		}
		final Set<String> typeRootXmiIds = new LinkedHashSet<>();
		for (final MDFObject typeRoot : typeRoots) {
			giveNewContext(typeRoot, delta);
			typeRootXmiIds.add(typeRoot.getXMIID());
		}
		return typeRootXmiIds;
	}

	private static boolean isTypeToGetNewContext(final MDFObject type) {
		final ISubModelContextKnowledge subModelContextKnowledge = type.mdfGetOutermostPackage()
				.getMDFMetamodelMetadata().getSubModelContextKnowledge();
		return !MDFReuseUnitUtility.isSingletonOrChildOfSingleton(type)
				&& !subModelContextKnowledge.isInCommonModelArea(type);
	}

	/**
	 * Gives the container of the root, and each child container, a new context UUID, and all
	 * their artifacts new XMI ids; the artifacts are recorded as created.
	 */
	private void giveNewContext(final MDFObject containerRoot, final MDFDeltamodel delta) {
		final MContainer<?> container = containerRoot.mdfGetMDFContainer();
		final List<MDFObject> artifacts = new ArrayList<>();
		artifacts.add(containerRoot);
		for (final MDFObject contained : container.mdfGetContained()) {
			if (!contained.equals(containerRoot)) {
				artifacts.add(contained);
			}
		}
		final Map<MDFObject, String> originalUUIDs = new LinkedHashMap<>();
		for (final MDFObject artifact : artifacts) {
			originalUUIDs.put(artifact, artifact.getUUID());
		}

		((InternalMDFObject) containerRoot).mdfChangeContextUUID(UUIDFactory.createUUID());
		for (final MDFObject artifact : artifacts) {
			final String oldXmiId = artifact.getXMIID();
			final String newXmiId = generateXmiId(_outermostPackage, artifact.mdfGetOutermostPackage());
			((InternalMDFObject) artifact).mdfInternalSetXmiId(newXmiId);
			_executionEnvironment.addXmiIdChange(oldXmiId, newXmiId);
			_executionEnvironment.addForcedNewXMIId(newXmiId);
			delta.addToCreatedObjectsCollection(artifact.getUUID());
			final String oldUUID = originalUUIDs.get(artifact);
			if (oldUUID != null && !oldUUID.equals(artifact.getUUID())) {
				_executionEnvironment.addUUIDChange(oldUUID, artifact.getUUID());
				handleChangedUuid(oldUUID, artifact.getUUID());
			}
		}
		for (final MContainer<?> childContainer : container.mdfGetChildContainer()) {
			giveNewContext(childContainer.mdfGetRoot(), delta);
		}
	}

	/**
	 * Places the types that got a new context and have no parent in the target into the
	 * additional artifacts container.
	 */
	private void placeTypesWithNewContext(final Set<String> typeRootXmiIds, final Map<String, String> bmwToNewXmiId,
			final RevertEnvironment revertEnvironment, final MDFObject baseObjectInTarget) {
		for (final String typeRootXmiId : typeRootXmiIds) {
			final MDFObject typeRoot = _outermostPackage.getElementByXmiId(getNewXmiId(typeRootXmiId, bmwToNewXmiId));
			if (typeRoot != null && typeRoot.refImmediateComposite() == null) {
				final IDeltaModelReplaceTransformationTypeOfContainerProvider.AdditionalArtifactsContainer additionalArtifactsContainer = getOrCreateAdditionalArtifactsContainer(
						revertEnvironment, baseObjectInTarget);
				additionalArtifactsContainer.getContainer().refAddToReference(
						additionalArtifactsContainer.getContainerToChildrenRelationName(), typeRoot);
			}
		}
	}

	/**
	 * Localizes the types the revert queued that lie in a foreign submodel context. The container
	 * for the localized types is created beforehand, with the name of this transformation, if a
	 * type needs to be localized.
	 */
	private void localizeTypes(final RevertEnvironment revertEnvironment, final MDFObject baseObjectInTarget) {
		final Collection<TypeLocalizationCandidate> candidates = revertEnvironment.getTypeLocalizationCandidates();
		if (candidates.isEmpty()) {
			return;
		}
		for (final TypeLocalizationCandidate candidate : candidates) {
			if (needsLocalization(candidate)) {
				getOrCreateAdditionalArtifactsContainer(revertEnvironment, baseObjectInTarget);
				break;
			}
		}
		final TypeLocalizer typeLocalizer = new TypeLocalizer(revertEnvironment);
		for (final TypeLocalizationCandidate candidate : new ArrayList<>(candidates)) {
			typeLocalizer.localizeTypeIfNecessary(candidate);
		}
	}

	/**
	 * The same conditions under which the type localizer localizes a type.
	 */
	private static boolean needsLocalization(final TypeLocalizationCandidate candidate) {
		final MDFObject type = candidate.getType();
		final ISubModelContextKnowledge subModelContextKnowledge = type.mdfGetOutermostPackage()
				.getMDFMetamodelMetadata().getSubModelContextKnowledge();
		if (MDFReuseUnitUtility.isSingletonOrChildOfSingleton(type) || subModelContextKnowledge.isInCommonModelArea(type)) {
			return false;
		}
		final MDFObject submodelRootOfInstance = subModelContextKnowledge.getSubModelContextRoot(candidate.getInstance());
		return submodelRootOfInstance != null
				&& submodelRootOfInstance != subModelContextKnowledge.getSubModelContextRoot(type);
	}

	private IDeltaModelReplaceTransformationTypeOfContainerProvider.AdditionalArtifactsContainer getOrCreateAdditionalArtifactsContainer(
			final RevertEnvironment revertEnvironment, final MDFObject baseObjectInTarget) {
		IDeltaModelReplaceTransformationTypeOfContainerProvider.AdditionalArtifactsContainer additionalArtifactsContainer = revertEnvironment
				.getAdditionalArtifactsContainer();
		if (additionalArtifactsContainer == null) {
			final IDeltaModelReplaceTransformationTypeOfContainerProvider containerProvider = _outermostPackage
					.getMDFMetamodelMetadata().getReplaceTypeOfContainerProvider();
			additionalArtifactsContainer = containerProvider.createContainerForAdditionalArtifacts(
					MDFDeltaModelReplaceUtility.getRoot(_outermostPackage), baseObjectInTarget,
					generateNameForAdditionalArtifactsContainer());
			revertEnvironment.setAdditionalArtifactsContainer(additionalArtifactsContainer);
			_executionEnvironment.setAdditionalArtifactsContainer(additionalArtifactsContainer);
		}
		return additionalArtifactsContainer;
	}

	/**
	 * Reconnects the type-of relations towards type instances that the replace may have lost, if
	 * both ends exist in the target and the relation is missing there.
	 */
	private void reconnectPotentialLostTypeEndRelations(final Map<String, String> oldToNewXmiId) {
		for (final ReplaceOpenAssociationInformation relation : _executionEnvironment.getPotentialLostTypeEndRelations()) {
			final MDFObject source = _outermostPackage.getElementByXmiId(
					oldToNewXmiId.getOrDefault(relation._sourceXmiid, relation._sourceXmiid));
			final MDFObject target = _outermostPackage.getElementByXmiId(
					oldToNewXmiId.getOrDefault(relation._targetXmiid, relation._targetXmiid));
			if (source == null || target == null || source.mdfIsRemoved() || target.mdfIsRemoved()) {
				continue;
			}
			final MDFRelationInfo relationInfo = MDFObjectUtil.getMDFRelationInfo(source, relation._targetRoleName);
			if (relationInfo == null) {
				continue;
			}
			final Object value = source.mdfGetValue(relationInfo);
			if (value == target || (value instanceof Collection<?> && ((Collection<?>) value).contains(target))) {
				continue;
			}
			_outermostPackage.getBridge().makeNonCompositeRelation(source, target, relationInfo.getName());
		}
	}

	/**
	 * The XMI ids of the source artifacts mapped to the XMI ids of their replacements in the
	 * target (following the XMI ids the revert generated, if any).
	 */
	private Map<String, String> calculateOldToNewXmiIds(final Map<String, String> bmwToNewXmiId) {
		final Map<String, String> oldToNewXmiId = new HashMap<>();
		for (final Map.Entry<String, String> originalToBmwXmiId : _executionEnvironment.getOriginalToBmwXmiId().entrySet()) {
			oldToNewXmiId.put(originalToBmwXmiId.getKey(), getNewXmiId(originalToBmwXmiId.getValue(), bmwToNewXmiId));
		}
		return oldToNewXmiId;
	}

	private static String getNewXmiId(final String bmwXmiId, final Map<String, String> bmwToNewXmiId) {
		if (bmwToNewXmiId == null) {
			return bmwXmiId;
		}
		return bmwToNewXmiId.getOrDefault(bmwXmiId, bmwXmiId);
	}

	private boolean isInTarget(final MDFObject artifact) {
		return _outermostPackage.equals(artifact.mdfGetOutermostPackage());
	}

	/**
	 * The artifact followed by all artifacts below it, parents before children.
	 */
	private static List<MDFObject> collectSubtree(final MDFObject root) {
		final List<MDFObject> artifacts = new ArrayList<>();
		artifacts.add(root);
		root.subtree().filter(artifact -> artifact != root).forEach(artifacts::add);
		return artifacts;
	}

	private static IResultStatus<RevertResultWrapper> createErrorStatus(final String message) {
		Log.errorMessage(message);
		return ResultStatus.createResultStatus(new Status(IStatus.ERROR, PLUGIN_ID, message), null);
	}
}
