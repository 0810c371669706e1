package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.deltamodel.DeltaModelMergeResult;
import aquintos.deltamodel.IDeltaModel;
import aquintos.deltamodel.IDeltamodelTransformation;
import aquintos.deltamodel.NoReadAccessProxiesToResolve;
import aquintos.deltamodel.data.BinaryModelWrapper;
import aquintos.deltamodel.data.IBinaryModelWrapper;
import aquintos.deltamodel.io.IBinaryReader;
import aquintos.deltamodel.io.UUIDInvisibleToParentUUID;
import aquintos.log.Log;
import aquintos.mdf.scope.IMDFScopeHandler;
import aquintos.mm.impl.m2m.rm3.core.IOutermostPackage;
import aquintos.utilities.Pair;
import aquintos.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.GInconsistentContainerTypeStructure;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.RunStates;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.binarydelta.replace.ReplacedArtifacts;

/**
 * Binary delta model transformation: reads binary delta model data and reverts it onto an outermost package.
 */
public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {

	/**
	 * Data kept per object read from the delta model, used to describe the source end of an open
	 * association.
	 */
	private static final class ObjectInfo {
		private String _xmiid;
		private String _uuid;
		private String _name;
		private String _className;
	}

	private static final String RELATIONCHANGE = "RELATIONCHANGE";

	private static boolean SET_RECREATION_FLAG = true;

	private static final String LOG_REVERT_PROPERTY = "aquintos.trace.deltaModel.revert";

	private static final String LOG_REVERT_PROPERTY_ALL = "all";

	private static final String LOG_REVERT_PROPERTY_COMPOSITE = "composite";

	private final Set<MDFObject> _artifactsReplaced = new HashSet<MDFObject>();

	private final Set<MDFObject> _artifactsReplacedNew = new HashSet<MDFObject>();
	private final ReplacedClassifiers _replacedClassifiers = new ReplacedClassifiers();
	private boolean _dynamicLoadActive = false;
	private boolean _resetFlagsForExistingObjects;
	private Map<String, String> _bmwXMIID2NewXMIID;
	private boolean _setIsNewFlagForReusedObjects = false;
	private Set<String> _ignoredObjects = new aquintos.utilities.collections.HashSet();
	private ReplacedArtifacts _replacedArtifacts = new ReplacedArtifacts();
	private List<String> _addObjectInsteadOfChange = new ArrayList<String>();
	private boolean _isGeneratingNewXMIIDs = false;

	private Collection<UUIDInvisibleToParentUUID> _noReadAccessUUIDs;
	private HashSet<String> _xmiidsOfNoReadAccessObjects;
	private boolean _replaceNoReadAccessProxies;
	private boolean _ignoreExistingObjects;
	private boolean _revertAttributesWithEnabledAuthority;
	private boolean _resolveMDFObjectProxiesByLazyLoading;
	private boolean _ignoreMissingRelationEnds;
	private boolean _acceptIdenticalObjectsInMultipleDeltas;
	private boolean _checkForDefaultValues;
	private boolean _mergeObjectWhenLockedByUser;
	private boolean _overwriteContextAttributes;
	private boolean _takeOverDistributedVolatileAttribute = false;

	private boolean _logRevert;
	private boolean _logRevertNonComposite;

	private TypeOfOrForcedAssociationChecker _typeOfAssociationChecker = new TypeOfOrForcedAssociationChecker();

	/**
	 * contains the mapping of the old xmiIDs for the objects from the binary model to the newly generated xmiIDs
	 */
	private Map<String, String> _currentMapOld2NewXMIID = new HashMap<String, String>();

	/** passed from revert to be accessible for all algorithms*/
	private RevertEnvironment _revertEnvironment = null;

	/** no-read-access proxies that are resolved after the revert */
	private NoReadAccessProxiesToResolve _noReadAccessProxiesToResolveAfterwards = new NoReadAccessProxiesToResolve();
	private Collection<String> _handleIsNewFlagForReuses = new HashSet<String>();
	private MDFDeltaModelConvertBinaryTransformation _convert = new MDFDeltaModelConvertBinaryTransformation();
	private Map<Object, Map<String, Set<Object>>> _lostRelations = new HashMap<Object, Map<String, Set<Object>>>();
	private boolean _saveLostRelation = false;

	/**
	 * This constructor leaves _bmwXMIID2NewXMIID null; only the constructors taking
	 * generateNewXMIIDs create it.
	 */
	public MDFDeltaModelBinaryTransformation() {
		init();
	}

	public MDFDeltaModelBinaryTransformation(boolean generateNewXMIIDs) {
		init();
		_isGeneratingNewXMIIDs = generateNewXMIIDs;
		_bmwXMIID2NewXMIID = new HashMap<String, String>();
	}

	/**
	 * Saving lost relations is off unless this constructor is used.
	 */
	public MDFDeltaModelBinaryTransformation(boolean generateNewXMIIDs, boolean saveLostRelations) {
		this(generateNewXMIIDs);
		_saveLostRelation = saveLostRelations;
	}

	/**
	 * The property value is compared ignoring case: "all" enables both revert logs, "composite"
	 * enables only the composite log, and any other value or no value disables both.
	 */
	private void init() {
		final String property = System.getProperty(LOG_REVERT_PROPERTY);
		if (LOG_REVERT_PROPERTY_ALL.equalsIgnoreCase(property)) {
			_logRevert = true;
			_logRevertNonComposite = true;
		} else if (LOG_REVERT_PROPERTY_COMPOSITE.equalsIgnoreCase(property)) {
			_logRevert = true;
			_logRevertNonComposite = false;
		} else {
			_logRevert = false;
			_logRevertNonComposite = false;
		}
	}

	// *** Start: Section IDeltamodelTransformation<MDFDeltamodel> implementation
	@Override
	public IStatus convert(final IDeltaModel deltaModel, final IOutermostPackage outermostPackage,
			final IBinaryModelWrapper modelWrapper) {
		return _convert.convert(deltaModel, outermostPackage, modelWrapper);

	}

	/**
	 * Finds relation ends that cannot be resolved, with authority management disabled while the
	 * package is queried and restored on close.
	 */
	@Override
	public Collection<OpenAssociationInfo> analyseExternalRelations(final BinaryModelWrapper binaryDeltaModel,
			final IOutermostPackage outermostPackage)
	{
		final Set<OpenAssociationInfo> result = new HashSet<OpenAssociationInfo>();
		final IInternalMDFOutermostPackage mdfOutermostPackage = (IInternalMDFOutermostPackage) outermostPackage;
		// The reader is sequential, so the string data must be consumed before the objects, and
		// the objects before the relations.
		try {
			try (MDFAutoCloseable s = mdfOutermostPackage.execWithAuthorityManagementDisabled();
				 IBinaryReader deltaModelReader = binaryDeltaModel.createReader();) {

				// skip the strings data
				deltaModelReader.readStringsByteArray();

				// read all contained objects
				final Map<String, ObjectInfo> xmiidToObjectInfo = readContainedObjects(deltaModelReader);

				// analyze relation endpoints
				fillInNonExistingEndPoints(deltaModelReader, mdfOutermostPackage, xmiidToObjectInfo, result);

			} catch (IOException e) {
				// Read errors are only logged, so callers get whatever open associations were
				// collected before the failure.
				Log.logException("unexpected error while reading/analizing binary-delta", e);
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
		return result;
	}

	/**
	 * Collects every object in the objects section, keyed by xmiid, and leaves the reader
	 * positioned after that section.
	 */
	private static Map<String, ObjectInfo> readContainedObjects(final IBinaryReader deltaModelReader)
			throws IOException {
		final Map<String, ObjectInfo> result = new HashMap<String, ObjectInfo>();
		boolean continueReadingObjectsByteArray = true;
		int nextType = deltaModelReader.readNextType();
		// Reading stops at the first non-negative marker or at -1, and a negative marker not
		// listed below is passed over without reading a payload.
		while (continueReadingObjectsByteArray && nextType < 0) {
			switch (nextType) {
			case -8:
			case -7:
				deltaModelReader.readObjectInfo();
				String uuid = deltaModelReader.getUuid();
				String xmiid = deltaModelReader.getObjectName();
				String name = null;
				if (deltaModelReader.areAttributesFollowed()) {
					while (deltaModelReader.readNextAttribute()) {
						// The literal text "null" counts as no name, and if the attribute occurs
						// more than once the last real value wins.
						if ("aquintos.mm.commoncore.NamedArtefact.name".equals(deltaModelReader.getAttName())
								&& !"null".equals(deltaModelReader.getAttValue())) {
							name = deltaModelReader.getAttValue();
						}
					}
				}
				final ObjectInfo objectInfo = new ObjectInfo();
				objectInfo._xmiid = xmiid;
				objectInfo._uuid = uuid;
				objectInfo._name = name;
				objectInfo._className = deltaModelReader.getObjectClass();
				// A repeated xmiid replaces the earlier entry, so only its last occurrence is
				// reported as a source.
				result.put(xmiid, objectInfo);
				break;
			case -19:
				deltaModelReader.readReadOnlyMetaData();
				break;
			case -20:
				deltaModelReader.readNoReadAccessMetaData();
				break;
			case -6:
				deltaModelReader.readRemovedMetaData();
				break;
			case -9:
				deltaModelReader.readChangedUUID();
				break;
			case -1:
				// end of the objects data
				continueReadingObjectsByteArray = false;
				break;
			}
			nextType = deltaModelReader.getNextMarker();
		}
		return result;
	}

	/**
	 * Reports each relation whose target xmiid is found neither among the delta objects nor in the
	 * outermost package.
	 */
	private void fillInNonExistingEndPoints(IBinaryReader deltaModelReader, MDFOutermostPackage mdfOutermostPackage,
			final Map<String, ObjectInfo> xmiidToObjectInfo,
			final Set<OpenAssociationInfo> result) throws IOException
	{
		int type = deltaModelReader.readNextRelationBegin();
		// A -2 marker starts a relation and any non-negative value continues one; any other
		// negative value ends the relation data.
		while (type == -2 || type >= 0) {
			//read all Relations of the object
			if (type == -2) {
				deltaModelReader.readNextRelation();
			} else if (type >= 0) {
				deltaModelReader.readNextRelationContinue(type);
			}

			final String refObjName = deltaModelReader.getRelationObject();
			//relation end exists neither within the delta model nor within the outermost package
			if (!xmiidToObjectInfo.containsKey(refObjName) && mdfOutermostPackage.getElementByXmiId(refObjName) == null) {
				final ObjectInfo sourceObjectInfo = xmiidToObjectInfo.get(deltaModelReader.getSourceObject());
				final OpenAssociationInfo associationInfo = new OpenAssociationInfo();
				associationInfo._sourceClassName = sourceObjectInfo._className;
				associationInfo._sourceName = sourceObjectInfo._name;
				associationInfo._sourceXmiid = sourceObjectInfo._xmiid;
				associationInfo._sourceUuid = sourceObjectInfo._uuid;
				associationInfo._targetXmiid = refObjName;
				associationInfo._targetUuid = deltaModelReader.getRelationTargetObjectUUID();
				associationInfo._targetRevisionId = deltaModelReader.getRelationTargetRevisionId();
				associationInfo._targetRoleName = deltaModelReader.getRelationName();

				//determine if the target end is a type-of or forced association end
				associationInfo._typeOfEnd = _typeOfAssociationChecker.isTypeOfOrForcedAssociationEnd(mdfOutermostPackage,
						associationInfo._sourceClassName,
						MDFObjectUtil.shortenName(associationInfo._targetRoleName));
				// The result is a set, so associations that compare equal are reported only once.
				result.add(associationInfo);
			}

			type = deltaModelReader.readNextRelationBegin();
		}

	}

	/**
	 * The package must be an MDFOutermostPackage, otherwise the cast throws ClassCastException;
	 * the remaining settings come from the default environment.
	 */
	@Override
	public DeltaModelMergeResult<MDFDeltamodel> revert(final IProgressMonitor monitor, final IBinaryModelWrapper modelWrapper,
			final IOutermostPackage<?> outermostPackage, final Map<String, String> missingXMIIDEndPointsToExistingUUID,
			Pair<String, String> typeUUIDOfRootSrcObjectToXMIIDOfNewParent) {
		final RevertEnvironment environment = RevertEnvironment.createDefaultRevertEnvironment();
		environment.setMissingXmiToExistingUUIDMap(missingXMIIDEndPointsToExistingUUID);
		environment.setTypeUUIDOfRootSrcObjectToXMIIDOfNewParent(typeUUIDOfRootSrcObjectToXMIIDOfNewParent);
		final MDFOutermostPackage mdfOp = (MDFOutermostPackage) outermostPackage;
		return this.revertWithEnvironment(monitor, modelWrapper, mdfOp, environment);
	}

	public DeltaModelMergeResult<MDFDeltamodel> revert(final IProgressMonitor monitor, final IBinaryModelWrapper modelWrapper,
			final MDFOutermostPackage outermostPackage, final RevertEnvironment environment) {
		return this.revertWithEnvironment(monitor, modelWrapper, outermostPackage, environment);
	}

	private DeltaModelMergeResult<MDFDeltamodel> revertWithEnvironment(final IProgressMonitor monitor,
			final IBinaryModelWrapper modelWrapper,
			final MDFOutermostPackage outermostPackage,
			final RevertEnvironment environment)
	{
		// Assigned before the empty check because the early result below reads the delta model
		// from _revertEnvironment.
		this._revertEnvironment = environment;
		// An empty binary model returns before any setting on the package is changed.
		if (modelWrapper.isEmpty()) {
			// No need to go through the revert steps if the binary-model is
			// empty.
			final DeltaModelMergeResult<MDFDeltamodel> result = new DeltaModelMergeResult<>(
					_revertEnvironment._deltaModel);
			result.setMergeStatus(DeltaModelMergeResult.MergeStatus.EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED);
			return result;
		}
		try {
			// Remember the event policy to restore it after the revert.
			MDFOutermostPackage.EVENT_POLICY evtPolicy = outermostPackage.getEventPolicy();
			// The event policy is captured before anything is changed, and the finally block
			// restores it on every path, including the failure paths.
			try {
				try (MDFAutoCloseable s1 = ((IInternalMDFOutermostPackage) outermostPackage)
						.execWithDisabledChangedMarkerSettingExceptOriginReuseUnitChangedMarker();
						MDFAutoCloseable s2 = ((IInternalMDFOutermostPackage) outermostPackage)
								.execWithDisabledDefaultMarkerAttributeSetting();
						MDFAutoCloseable s3 = ((IInternalMDFOutermostPackage) outermostPackage).execWithDisabledDefaultValueServices();
						MDFAutoCloseable s4 = ((IInternalMDFOutermostPackage) outermostPackage).execWithAllowedReadOnlyChange();
						MDFAutoCloseable s5 = ((IInternalMDFOutermostPackage) outermostPackage)
								.execWithFeatureCallbackEventsMarkedReadOnly()) {

					// This runs while the event policy is still unchanged; it is set to DISABLED
					// only afterwards, and only when the environment asks for it.
					initializeRevert(environment, outermostPackage, modelWrapper);
					if (environment._disabledEventPolicy) {
						outermostPackage.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.DISABLED);
					}
					final ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException> callable = new ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException>() {
						@Override
						public DeltaModelMergeResult<MDFDeltamodel> call() throws IOException {
							return ((IInternalMDFOutermostPackage) outermostPackage).runWithDisabledExtendedMove(new ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException>() {
								@Override
								public DeltaModelMergeResult<MDFDeltamodel> call() throws IOException {
									// DISABLED is always set, and adding new artifacts to the
									// scope is also switched off unless the environment enables
									// it.
									EnumSet<IMDFScopeHandler.MDFScopeState> scopeState = EnumSet.of(IMDFScopeHandler.MDFScopeState.DISABLED);
									if (!_revertEnvironment.isEnableAddNewArtifactsToScope()) {
										scopeState.add(IMDFScopeHandler.MDFScopeState.DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE);
									}
									return outermostPackage.getMdfScopeHandler().runWithScopeStates(scopeState, new ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException>() {
										@Override
										public DeltaModelMergeResult<MDFDeltamodel> call() throws IOException {
											// The instance can be reused across reverts, so lost
											// relations are cleared inside the wrapped call to
											// keep results from an earlier revert out of this one.
											try (MDFAutoCloseable s = ((IInternalMDFOutermostPackage) outermostPackage)
													.execWithChangeDocumentationDisabled()) {
												// reset the lost relations before reverting
												_lostRelations.clear();

												return revertInternal(monitor, modelWrapper, outermostPackage, environment);
											} catch (Throwable thrown) {
												throw rethrow$(thrown);
											}
										}
									});
								}
							});
						}
					};
					final List<RunStates> runStates = createRunStates(environment);
					((IInternalMDFOutermostPackage) outermostPackage).operationStarted();
					// The revert runs nested inside the run states, then with extended move
					// disabled, then with the scope states, then with change documentation
					// disabled.
					return (DeltaModelMergeResult<MDFDeltamodel>) outermostPackage.runWithStates(callable, runStates,
							Collections.emptyMap());
				}
			} catch (final Exception ex) {
				// Any Exception from setup or the revert is logged and reported as
				// MERGE_FAILED_MODEL_UNCHANGED; Errors fall through to the outer catch.
				Log.logException(Messages.getString("MDFDeltaModelBinaryTransformation.exception.unexpectedError"), ex);
				final DeltaModelMergeResult<MDFDeltamodel> failedResult = new DeltaModelMergeResult<>();
				failedResult.setMergeStatus(DeltaModelMergeResult.MergeStatus.MERGE_FAILED_MODEL_UNCHANGED);
				return failedResult;
			} finally {
				try {
					outermostPackage.setEventPolicy(evtPolicy);
					((IInternalMDFOutermostPackage) outermostPackage).operationFinished();
				} catch (final GInconsistentContainerTypeStructure e) {
					Log.logException("Exception during operation-finished", e);
					// Returning from this finally block replaces whatever the try produced, so an
					// inconsistent container structure turns even a successful revert, or an
					// exception already in flight, into MERGE_FAILED_MODEL_CHANGED.
					final DeltaModelMergeResult<MDFDeltamodel> failedResult = new DeltaModelMergeResult<>();
					failedResult.setMergeStatus(DeltaModelMergeResult.MergeStatus.MERGE_FAILED_MODEL_CHANGED);
					return failedResult;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

}
