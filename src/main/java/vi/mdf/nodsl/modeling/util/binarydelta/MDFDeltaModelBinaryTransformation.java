/*
 * Applies a binary delta stream to an outermost package. revert copies the options of a
 * RevertEnvironment into fields and wraps the work in scopes that switch off markers, default
 * values, change documentation and, on request, events. revertInternal then reads the stream
 * strictly in order: string table, checkout hints, object records, relation records, variants,
 * context mappings, implicit check-ins and UUID/XMIID proxy pairs. Object handling fills
 * _replacedArtifacts and the XMIID maps that relation handling and ForwardRelationsIterator
 * consult later, so objects must be merged before relations. analyseExternalRelations is a
 * separate pass that changes nothing and reports relation targets found neither in the stream nor
 * in the package.
 */
package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.deltamodel.DeltaModelMergeResult.MergeStatus;
import aquintos.deltamodel.DeltaModelMergeResult;
import aquintos.deltamodel.IDeltaModel;
import aquintos.deltamodel.IDeltamodelTransformation;
import aquintos.deltamodel.NoReadAccessProxiesToResolve;
import aquintos.deltamodel.ObjectData;
import aquintos.deltamodel.data.BinaryModelWrapper;
import aquintos.deltamodel.data.IBinaryModelWrapper;
import aquintos.deltamodel.io.IBinaryReader;
import aquintos.deltamodel.io.UUIDInvisibleToParentUUID;
import aquintos.deltamodel.io.UUIDToXMIID;
import aquintos.log.Log;
import aquintos.mdf.AbstractMDFObjectProxy;
import aquintos.mdf.IMDFModelAccess;
import aquintos.mdf.IModelAccessSupportKnowledge;
import aquintos.mdf.MDFNoReadAccessProxy;
import aquintos.mdf.MDFObjectProxy;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mdf.bridge.IModelTransformationDetailResult;
import aquintos.mdf.mmregistry.IDeltaModelReplaceTransformationTypeOfContainerProvider;
import aquintos.mdf.modification.ModifiableState;
import aquintos.mdf.scope.IMDFScopeHandler;
import aquintos.mm.impl.m2m.rm3.core.IOutermostPackage;
import aquintos.utilities.Convert;
import aquintos.utilities.LRUCache;
import aquintos.utilities.Pair;
import aquintos.utilities.concurrent.ICallable;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.UUIDFactory;
import com.elredor.generalStore.model.GInconsistentContainerTypeStructure;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.mofmodel.AttributeParser;
import com.elredor.generalStore.utilities.mofmodel.MDFLocalTypeChangeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefObject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.novosoft.mdf.ext.IRelationChange;
import ru.novosoft.mdf.ext.IRemovedRelation;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFObjectWrapper;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFInternalReference;
import ru.novosoft.mdf.impl.MDFMarkerAttributeInfo;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import ru.novosoft.mdf.impl.MDFRichText;
import ru.novosoft.mdf.impl.RunStates;
import ru.novosoft.mdf.impl.locallychanged.LocallyChangedRelation;
import ru.novosoft.mdf.impl.locallychanged.LocallyChangedRelations;
import vi.info.model.DeletedMDFObjectProxy;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedSVNString;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFList;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.internal.localization.AbstractMDFLocalized;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedRichText;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedString;
import vi.mdf.nodsl.modeling.util.binarydelta.listener.ChangedRelationCollectingVisitor;
import vi.mdf.nodsl.modeling.util.binarydelta.listener.LostRelation;
import vi.mdf.nodsl.modeling.util.binarydelta.replace.ReplacedArtifacts;
import vi.mdf.nodsl.modeling.util.container.MContainerUtil;
import vi.mdf.nodsl.modeling.util.uuid.UUIDCompareUtil;

/**
 * Binary delta model transformation: reads binary delta model data and reverts it onto an outermost package.
 * Implements the logic for processing the Delta Model from its Binary Format.
 * Provides the transformation of a delta model into the meta-model instances.
 */
public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {

	/**
	 * Per-object summary that readContainedObjects collects from added and changed records;
	 * fillInNonExistingEndPoints copies it into the source side of each open association.
	 */
	private static final class ObjectInfo {
		private String _xmiid;
		private String _uuid;
		private String _name;
		private String _className;
	}

	private static final String RELATIONCHANGE = "RELATIONCHANGE";

	/**
	 * Flag if the recreation flag should be set.
	 */
	private static boolean SET_RECREATION_FLAG = true;

	/**
	 * System property read by init. The value all, in any case, logs composite and non-composite
	 * relation changes. The value composite logs removed objects and composite changes only. Any
	 * other value, or no property, turns revert logging off.
	 */
	private static final String LOG_REVERT_PROPERTY = "aquintos.trace.deltaModel.revert";

	private static final String LOG_REVERT_PROPERTY_ALL = "all";

	private static final String LOG_REVERT_PROPERTY_COMPOSITE = "composite";

	/** Throws the given throwable unchecked, as Lombok's {@code @SneakyThrows} does. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because T is erased, the cast has no effect at runtime, so any throwable, checked or
		// not, propagates as it is. The RuntimeException return type only lets callers write throw
		// sneakyThrow(t), so the compiler sees the branch end.
		throw (T) thrown;
	}

	/**
	 * Records the changes of model objects which are replaced by Deltamodel merge.
	 */
	private final Set<MDFObject> _artifactsReplaced = new HashSet<MDFObject>();

	/**
	 * Holds every object in the subtree of each object that an added-object record created or
	 * reused. addArtifactReplacedNew fills it and getArtifactsReplacedNew exposes it.
	 */
	private final Set<MDFObject> _artifactsReplacedNew = new HashSet<MDFObject>();
	/**
	 * Maps an object to the instance that replaced it when a changed record names a different
	 * class and MDFObjectUtil.replaceClassifier swaps the instance.
	 */
	private final ReplacedClassifiers _replacedClassifiers = new ReplacedClassifiers();
	/**
	 * Whether missing relation targets are represented by proxies which may be loaded dynamically.
	 */
	private boolean _dynamicLoadActive = false;
	/**
	 * Copied from the environment. When true, existing objects reached by changed records or
	 * reused added records get their changed flag cleared, and their newest-revision, DB-checkout
	 * and checkout flags reset from the stream status through resetStatusFlagsForUndo.
	 */
	private boolean _resetFlagsForExistingObjects;
	/**
	 * Contains the old-MIID to new-MIID assignments for changed/added objects contained in the deltamodel.
	 */
	private Map<String, String> _bmwXMIID2NewXMIID;
	/**
	 * When true, checking a root out as a new revision marks the other reuses of its container as
	 * no longer newest; see handleChangedUUIds and handleChangedObject.
	 */
	private boolean _setIsNewFlagForReusedObjects = false;
	/**
	 * Ignored objects (by XMIID)
	 */
	private Set<String> _ignoredObjects = new aquintos.utilities.collections.HashSet();
	/**
	 * Stores the model objects replaced during Deltamodel merge.
	 */
	private ReplacedArtifacts _replacedArtifacts = new ReplacedArtifacts();
	/**
	 * XMIIDs reported by the analyser. A changed record for one of them whose object is not found
	 * by UUID is first tried as an added object.
	 */
	private List<String> _addObjectInsteadOfChange = new ArrayList<String>();
	/**
	 * Set only by the constructors. When true, handleAddedObject gives each added object a reused
	 * or newly generated XMIID and records the stream-to-local pair in _bmwXMIID2NewXMIID, which
	 * findCorrectMIIDIfChanged then checks first.
	 */
	private boolean _isGeneratingNewXMIIDs = false;

	/**
	 * The UUIDs of objects without read access.
	 * Pairs of UUID and parent version ID read from NO READ ACCESS records.
	 */
	private Collection<UUIDInvisibleToParentUUID> _noReadAccessUUIDs;
	/**
	 * Set of all XMIIDs of objects without read access; relations to them are filled with proxies.
	 * XMIIDs (after ID mapping) of relation targets that the stream flags as having no read
	 * access; filled while relations are read.
	 */
	private HashSet<String> _xmiidsOfNoReadAccessObjects;
	/**
	 * {@code true} replaces NoReadAccess proxies with context proxies.
	 */
	private boolean _replaceNoReadAccessProxies;
	/**
	 * When true, an added record whose XMIID already exists is skipped and its XMIID joins
	 * _ignoredObjects, so later records for it are skipped too.
	 */
	private boolean _ignoreExistingObjects;
	/**
	 * When true, changed attributes are merged inside execWithTemporaryEnabledAuthority, not with
	 * authority management left as configured by the run states.
	 */
	private boolean _revertAttributesWithEnabledAuthority;
	/**
	 * {@code true}  load the object behind a created proxy
	 * {@code false} add the created proxy to the relation
	 */
	private boolean _resolveMDFObjectProxiesByLazyLoading;
	/**
	 * Defines whether missing relation ends are ignored or not.
	 */
	private boolean _ignoreMissingRelationEnds;
	/**
	 * When true and a changed record falls back to add handling, an XMIID that already exists
	 * makes handleAddedObject return false, and the record is then handled as a change.
	 */
	private boolean _acceptIdenticalObjectsInMultipleDeltas;
	/**
	 * Flag if attribute values are checked against their default values.
	 */
	private boolean _checkForDefaultValues;
	/**
	 * When true, local state wins for objects that the current user has locked or shared-locked,
	 * and for new objects in relations: their changed records are skipped and they are kept as
	 * relation targets through rebuilds.
	 */
	private boolean _mergeObjectWhenLockedByUser;
	/**
	 * Flag if context attributes shall be overwritten.
	 */
	private boolean _overwriteContextAttributes;
	/** If this flag is set, distributed volatile attributes are taken over. Otherwise not. */
	private boolean _takeOverDistributedVolatileAttribute = false;

	/**
	 * Log support during revert processing.
	 * whether removed objects are logged
	 */
	private boolean _logRevert;
	/** Log non composite relations as well. */
	private boolean _logRevertNonComposite;

	/**
	 * Cached type-of/forced-end checks shared by analyseExternalRelations and fillRelation.
	 */
	private TypeOfOrForcedAssociationChecker _typeOfAssociationChecker = new TypeOfOrForcedAssociationChecker();

	/**
	 * contains the mapping of the old xmiIDs for the objects from the binary model to the newly generated xmiIDs
	 */
	private Map<String, String> _currentMapOld2NewXMIID = new HashMap<String, String>();

	/**
	 * passed from revert to be accessible for all algorithms
	 * Runtime objects which are set by the initializing phase and are needed
	 * during execution of different methods
	 * Supplies the per-XMIID attributes to ignore and whether the deny-attribute-copy tag is
	 * honoured.
	 */
	private RevertEnvironment _revertEnvironment = null;

	/**
	 * no-read-access proxies that are resolved after the revert
	 * Ids collected here are resolved only after the complete delta model has been restored.
	 */
	private NoReadAccessProxiesToResolve _noReadAccessProxiesToResolveAfterwards = new NoReadAccessProxiesToResolve();
	/**
	 * Old UUIDs of objects checked out as a new revision whose object was not loaded when the
	 * changed-UUID record was read; handleIsNewFlag processes them after all other merge steps.
	 */
	private Collection<String> _handleIsNewFlagForReuses = new HashSet<String>();
	/**
	 * Target of convert; this class adds nothing to the conversion.
	 */
	private MDFDeltaModelConvertBinaryTransformation _convert = new MDFDeltaModelConvertBinaryTransformation();
	/**
	 * Maps a source object, or a DeletedMDFObjectProxy for a deleted source, to relation names and
	 * the targets the revert took away. It is filled only when _saveLostRelation is true, cleared
	 * before and after revertInternal, and handed to the merge result.
	 */
	private Map<Object, Map<String, Set<Object>>> _lostRelations = new HashMap<Object, Map<String, Set<Object>>>();
	/**
	 * Set by the three-argument constructor; every addLostRelation variant and
	 * getAllLostRelationTargets return at once while it is false.
	 */
	private boolean _saveLostRelation = false;

	/**
	 * Keeps the XMIIDs found in the stream. _bmwXMIID2NewXMIID stays null, and each read of it is
	 * guarded by _isGeneratingNewXMIIDs, which stays false here.
	 */
	public MDFDeltaModelBinaryTransformation() {
		init();
	}

	/**
	 * Creates the XMIID map even for false, so getBmwToNewXmiId returns an empty map, not null,
	 * for instances built this way.
	 */
	public MDFDeltaModelBinaryTransformation(boolean generateNewXMIIDs) {
		init();
		_isGeneratingNewXMIIDs = generateNewXMIIDs;
		_bmwXMIID2NewXMIID = new HashMap<String, String>();
	}

	/**
	 * Chains to the one-argument constructor; saveLostRelations turns on the bookkeeping done by
	 * the addLostRelation methods.
	 */
	public MDFDeltaModelBinaryTransformation(boolean generateNewXMIIDs, boolean saveLostRelations) {
		this(generateNewXMIIDs);
		_saveLostRelation = saveLostRelations;
	}

	private void init() {
		// The property is read once per instance, at construction, so changing it later only
		// affects transformations created afterwards.
		final String property = System.getProperty(LOG_REVERT_PROPERTY);
		// Calling equalsIgnoreCase on the constant lets a missing (null) property fall through to
		// the last branch without an exception.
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
		// Conversion is delegated unchanged to the helper; no state of this instance is read or
		// written.
		return _convert.convert(deltaModel, outermostPackage, modelWrapper);

	}

	/**
	 * Reads the stream but changes nothing. It collects the XMIID, UUID, name and class of every
	 * added or changed object, then reports each relation whose target XMIID is found neither
	 * among those objects nor in the package. Each report carries the target's UUID, revision and
	 * role and whether that end is type-of or forced.
	 */
	@Override
	public Collection<OpenAssociationInfo> analyseExternalRelations(final BinaryModelWrapper binaryDeltaModel,
			final IOutermostPackage outermostPackage)
	{
		final Set<OpenAssociationInfo> result = new HashSet<OpenAssociationInfo>();
		final IInternalMDFOutermostPackage mdfOutermostPackage = (IInternalMDFOutermostPackage) outermostPackage;
		try {
			// Both resources close when the block ends, the reader first and then the authority
			// scope. The reads inside must follow the stream layout: strings, objects, relations.
			try (MDFAutoCloseable s = mdfOutermostPackage.execWithAuthorityManagementDisabled();
				 IBinaryReader deltaModelReader = binaryDeltaModel.createReader();) {

				// skip the strings data
				deltaModelReader.readStringsByteArray();

				// read all contained objects
				final Map<String, ObjectInfo> xmiidToObjectInfo = readContainedObjects(deltaModelReader);

				// analyze relation endpoints
				fillInNonExistingEndPoints(deltaModelReader, mdfOutermostPackage, xmiidToObjectInfo, result);

			} catch (IOException e) {
				// A read failure is only logged; the associations found until then are still
				// returned.
				Log.logException("unexpected error while reading/analizing binary-delta", e);
			}
		} catch (Throwable thrown) {
			// Anything else that escapes the block, including errors from close, is rethrown
			// unchanged through sneakyThrow.
			throw sneakyThrow(thrown);
		}
		return result;
	}

	/**
	 * Reads object records up to the end marker -1 and returns them keyed by stream XMIID. Added
	 * (-7) and changed (-8) records each produce an ObjectInfo. Read-only (-19), no-read-access
	 * (-20), removed (-6) and changed-UUID (-9) records are read only to move the reader on. The
	 * loop also stops at the first non-negative marker.
	 */
	private static Map<String, ObjectInfo> readContainedObjects(final IBinaryReader deltaModelReader)
			throws IOException {
		final Map<String, ObjectInfo> result = new HashMap<String, ObjectInfo>();
		boolean continueReadingObjectsByteArray = true;
		int nextType = deltaModelReader.readNextType();
		// continueReadingObjectsByteArray becomes false only on -1; the marker after it is still
		// fetched before the loop ends.
		while (continueReadingObjectsByteArray && nextType < 0) {
			switch (nextType) {
			case -8:
			case -7:
				deltaModelReader.readObjectInfo();
				String uuid = deltaModelReader.getUuid();
				String xmiid = deltaModelReader.getObjectName();
				String name = null;
				// Only the qualified name attribute is kept. The literal text null counts as no
				// name, and if the attribute appears twice the later value wins.
				if (deltaModelReader.areAttributesFollowed()) {
					while (deltaModelReader.readNextAttribute()) {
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
				// A second record with the same XMIID replaces the first entry.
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
	 * Walks the relation records. -2 starts the relations of a new source object and is read with
	 * readNextRelation. A non-negative code continues the current source and is passed to
	 * readNextRelationContinue. Any other negative code ends the loop.
	 */
	private void fillInNonExistingEndPoints(IBinaryReader deltaModelReader, MDFOutermostPackage mdfOutermostPackage,
			final Map<String, ObjectInfo> xmiidToObjectInfo,
			final Set<OpenAssociationInfo> result) throws IOException
	{
		int type = deltaModelReader.readNextRelationBegin();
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
				// The source is looked up among the stream objects, so its class and name come
				// from the delta rather than from the package.
				final ObjectInfo sourceObjectInfo = xmiidToObjectInfo.get(deltaModelReader.getSourceObject());
				final OpenAssociationInfo associationInfo = new OpenAssociationInfo();
				associationInfo._sourceClassName = sourceObjectInfo._className;
				associationInfo._sourceName = sourceObjectInfo._name;
				associationInfo._sourceXmiid = sourceObjectInfo._xmiid;
				associationInfo._sourceUuid = sourceObjectInfo._uuid;
				associationInfo._targetXmiid = refObjName;
				associationInfo._targetUuid = deltaModelReader.getRelationTargetObjectUUID();
				associationInfo._targetRevisionId = deltaModelReader.getRelationTargetRevisionId();
				// The role name is stored in full; the type-of check below gets its shortened form
				// and the source class name taken from the stream.
				associationInfo._targetRoleName = deltaModelReader.getRelationName();

				//determine if the target end is a type-of or forced association end
				associationInfo._typeOfEnd = _typeOfAssociationChecker.isTypeOfOrForcedAssociationEnd(mdfOutermostPackage,
						associationInfo._sourceClassName,
						MDFObjectUtil.shortenName(associationInfo._targetRoleName));
				result.add(associationInfo);
			}

			type = deltaModelReader.readNextRelationBegin();
		}

	}

	/**
	 * Builds a default environment that holds only the missing-endpoint map and the
	 * type-UUID/new-parent pair, then runs the common revert path. A null pair means no parent
	 * redirect during relation handling.
	 */
	@Override
	public DeltaModelMergeResult<MDFDeltamodel> revert(final IProgressMonitor monitor, final IBinaryModelWrapper modelWrapper,
			final IOutermostPackage<?> outermostPackage, final Map<String, String> missingXMIIDEndPointsToExistingUUID,
			Pair<String, String> typeUUIDOfRootSrcObjectToXMIIDOfNewParent) {
		final RevertEnvironment environment = RevertEnvironment.createDefaultRevertEnvironment();
		environment.setMissingXmiToExistingUUIDMap(missingXMIIDEndPointsToExistingUUID);
		environment.setTypeUUIDOfRootSrcObjectToXMIIDOfNewParent(typeUUIDOfRootSrcObjectToXMIIDOfNewParent);
		// The cast needs an MDFOutermostPackage; any other IOutermostPackage fails here with
		// ClassCastException, before any scope is opened.
		final MDFOutermostPackage mdfOp = (MDFOutermostPackage) outermostPackage;
		return this.revertWithEnvironment(monitor, modelWrapper, mdfOp, environment);
	}

	/**
	 * Overload for callers that configure the environment themselves, for example with one from
	 * getMergeClientCommitInServerModel.
	 */
	public DeltaModelMergeResult<MDFDeltamodel> revert(final IProgressMonitor monitor, final IBinaryModelWrapper modelWrapper,
			final MDFOutermostPackage outermostPackage, final RevertEnvironment environment) {
		return this.revertWithEnvironment(monitor, modelWrapper, outermostPackage, environment);
	}

	private DeltaModelMergeResult<MDFDeltamodel> revertWithEnvironment(final IProgressMonitor monitor,
			final IBinaryModelWrapper modelWrapper,
			final MDFOutermostPackage outermostPackage,
			final RevertEnvironment environment)
	{
		// Stored before anything else, because revertInternal and the attribute and relation
		// helpers read options from _revertEnvironment, not from a parameter.
		this._revertEnvironment = environment;
		// An empty wrapper returns EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED at once, without scopes,
		// initializeRevert or operationStarted, so operationFinished is not called either.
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
			try {
				// Five scopes open in declaration order and close in reverse; they stay open for
				// the whole merge, around operationStarted and runWithStates.
				try (MDFAutoCloseable s1 = ((IInternalMDFOutermostPackage) outermostPackage)
						.execWithDisabledChangedMarkerSettingExceptOriginReuseUnitChangedMarker();
						MDFAutoCloseable s2 = ((IInternalMDFOutermostPackage) outermostPackage)
								.execWithDisabledDefaultMarkerAttributeSetting();
						MDFAutoCloseable s3 = ((IInternalMDFOutermostPackage) outermostPackage).execWithDisabledDefaultValueServices();
						MDFAutoCloseable s4 = ((IInternalMDFOutermostPackage) outermostPackage).execWithAllowedReadOnlyChange();
						MDFAutoCloseable s5 = ((IInternalMDFOutermostPackage) outermostPackage)
								.execWithFeatureCallbackEventsMarkedReadOnly()) {

					// Must run before the callable. It copies environment options into fields and
					// may run MDFDeltaMergeAnalyser, which adds to _ignoredObjects and
					// _addObjectInsteadOfChange.
					initializeRevert(environment, outermostPackage, modelWrapper);
					// Events are switched off only on request; the remembered policy is put back
					// in the finally block either way.
					if (environment._disabledEventPolicy) {
						outermostPackage.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.DISABLED);
					}
					// Nesting from outside in: runWithStates with the run states,
					// runWithDisabledExtendedMove, runWithScopeStates, the change-documentation
					// scope, then revertInternal. Each layer returns the inner result unchanged.
					final ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException> callable = new ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException>() {
						@Override
						public DeltaModelMergeResult<MDFDeltamodel> call() throws IOException {
							return ((IInternalMDFOutermostPackage) outermostPackage).runWithDisabledExtendedMove(new ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException>() {
								@Override
								public DeltaModelMergeResult<MDFDeltamodel> call() throws IOException {
									// Scope handling is always DISABLED; adding new artifacts to
									// the scope is also disabled unless the environment enables
									// it.
									EnumSet<IMDFScopeHandler.MDFScopeState> scopeState = EnumSet.of(IMDFScopeHandler.MDFScopeState.DISABLED);
									if (!_revertEnvironment.isEnableAddNewArtifactsToScope()) {
										scopeState.add(IMDFScopeHandler.MDFScopeState.DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE);
									}
									return outermostPackage.getMdfScopeHandler().runWithScopeStates(scopeState, new ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException>() {
										@Override
										public DeltaModelMergeResult<MDFDeltamodel> call() throws IOException {
											try (MDFAutoCloseable s = ((IInternalMDFOutermostPackage) outermostPackage)
													.execWithChangeDocumentationDisabled()) {
												// reset the lost relations before reverting
												_lostRelations.clear();

												return revertInternal(monitor, modelWrapper, outermostPackage, environment);
											} catch (Throwable thrown) {
												// IOExceptions and any other throwable from
												// revertInternal are rethrown unchanged, through
												// sneakyThrow, into the surrounding ICallable
												// layers.
												throw sneakyThrow(thrown);
											}
										}
									});
								}
							});
						}
					};
					// Built from the environment flags; see createRunStates.
					final List<RunStates> runStates = createRunStates(environment);
					((IInternalMDFOutermostPackage) outermostPackage).operationStarted();
					// operationStarted, called just before, pairs with operationFinished in the
					// finally block below.
					return (DeltaModelMergeResult<MDFDeltamodel>) outermostPackage.runWithStates(callable, runStates,
							Collections.emptyMap());
				}
			} catch (final Exception ex) {
				// Reached for exceptions that escape initializeRevert, the scopes or the nested
				// callables. This result has no delta model attached and reports the model as
				// unchanged.
				Log.logException(Messages.getString("MDFDeltaModelBinaryTransformation.exception.unexpectedError"), ex);
				final DeltaModelMergeResult<MDFDeltamodel> failedResult = new DeltaModelMergeResult<>();
				failedResult.setMergeStatus(DeltaModelMergeResult.MergeStatus.MERGE_FAILED_MODEL_UNCHANGED);
				return failedResult;
			} finally {
				// A return inside finally replaces any pending result or exception. If
				// operationFinished throws GInconsistentContainerTypeStructure, the caller gets
				// MERGE_FAILED_MODEL_CHANGED even after a successful merge.
				try {
					outermostPackage.setEventPolicy(evtPolicy);
					((IInternalMDFOutermostPackage) outermostPackage).operationFinished();
				} catch (final GInconsistentContainerTypeStructure e) {
					Log.logException("Exception during operation-finished", e);
					final DeltaModelMergeResult<MDFDeltamodel> failedResult = new DeltaModelMergeResult<>();
					failedResult.setMergeStatus(DeltaModelMergeResult.MergeStatus.MERGE_FAILED_MODEL_CHANGED);
					return failedResult;
				}
			}
		} catch (Throwable thrown) {
			// Errors and other throwables not caught above reach the caller unchanged.
			throw sneakyThrow(thrown);
		}
	}

	
	// util	
		
	private static List<RunStates> createRunStates(RevertEnvironment e) {
		
		// Example: a default environment has _disabledAuthority, _revertWithDisabledLazyLoading
		// and _syncContainerDisabled true and _transactional false. That gives five states: LRS
		// recalculation, change documentation, authority management, dynamic load and container
		// sync all disabled.
		List<RunStates> runStates = new ArrayList<RunStates>();
		runStates.add( RunStates.DISABLED_LRS_RECALCULATION );
		runStates.add( RunStates.DISABLED_CHANGE_DOCUMENTATION );

		if( e._disabledAuthority )
			runStates.add( RunStates.AUTHORITY_MANAGMENT_DISABLED );
		
		if( e._revertWithDisabledLazyLoading )
			runStates.add(RunStates.DISABLED_DYNAMIC_LOAD );
		
		if( e._transactional )
			runStates.add( RunStates.TRANSACTIONAL );			
		
		if( e._syncContainerDisabled )
			runStates.add( RunStates.DISABLED_SYNC_CONTAINERS);
		
		
		return runStates;
	}	

	private void initializeRevert(RevertEnvironment e, MDFOutermostPackage op, IBinaryModelWrapper modelWrapper) throws Exception {
		// The environment's own set is taken, not a copy, so objects that the analyser and the
		// merge add to _ignoredObjects also appear in the environment.
		_ignoredObjects               = e._objectsToBeIgnored;
		_ignoreExistingObjects        = e._ignoreExistingObjects;    
		_dynamicLoadActive            = e._enabledLazyLoading;
		_replaceNoReadAccessProxies   = e._replaceNoReadAccessProxys;        
		_revertAttributesWithEnabledAuthority = e._revertAttributesWithExplicitlyEnabledAuthority;
		_mergeObjectWhenLockedByUser  = e._mergeObjectWhenLockedByUser;
		_setIsNewFlagForReusedObjects = e._setIsNewFlagForReusedObjects;
		_overwriteContextAttributes   = e._overwriteContextAttributes;
		_takeOverDistributedVolatileAttribute = e._takeOverDistributedVolatileAttribute;
		_resolveMDFObjectProxiesByLazyLoading = e._resolveMDFObjectProxiesByLazyLoading;
        _ignoreMissingRelationEnds    = e._ignoreMissingRelationEnds;
        _resetFlagsForExistingObjects = e._resetFlagsForExistingObjects;        
        _currentMapOld2NewXMIID = e._currentMapOld2NewXMIID;  
        _acceptIdenticalObjectsInMultipleDeltas = e._acceptIdenticalObjectsInMultipleDeltas;
        _checkForDefaultValues = e._checkForDefaultValues;
        
        
		// The analyser runs only when it is not skipped and the environment gives no old-to-new
		// XMIID mapping; a null map and an empty map both count as none.
		if( ! e._skipAnalyser ) {
			if ( _currentMapOld2NewXMIID == null || _currentMapOld2NewXMIID.size() == 0) {
		 		// initialize analyser
				MDFDeltaMergeAnalyser deltaAnalyser = new MDFDeltaMergeAnalyser( modelWrapper, (IOutermostPackage) op, e._mandatoryTypes );
				try {
					// analyse composite relations
					deltaAnalyser.analyseCompositeRelations();
					// Both flags are needed. Objects without relations to the main model are
					// ignored only when the package already holds at least one UUID entry, but
					// proxies for them are created in either case.
					if (e._ignoreNotLoadedObjects && e._enabledLazyLoading) {
						// all Objects that has no relation to the main model shouldn't be reverted
						if (op.getUUID2MDFObject().entrySet().iterator().hasNext()) {
							_ignoredObjects.addAll(deltaAnalyser.getXmiIdsOfObjectsWithoutRelationsToMainModel());
						}
						Collection<DeltaObjectInfo> objectsWithoutRelationsToMainModel = deltaAnalyser.getObjectsWithoutRelationsToMainModel();
						for (DeltaObjectInfo objInfo : objectsWithoutRelationsToMainModel) {
							((IInternalMDFOutermostPackage) op).createMDFObjectProxy(objInfo.getXmiid());
						}
					}
					// XMIIDs whose changed records the analyser says must be handled as additions;
					// handleChangedObject consults them.
					_addObjectInsteadOfChange.addAll(deltaAnalyser.getAddInsteadOfChange());

				} finally {
				// finish runs even when an analysis step throws.
				deltaAnalyser.finish();
				}
			} 
		}
		
	}	

	// Merges the binary delta model into the outermost package step by step and records the merge status.
	private DeltaModelMergeResult<MDFDeltamodel> revertInternal(IProgressMonitor p_progressMonitor,
	    IBinaryModelWrapper p_binaryModelWrapper, MDFOutermostPackage p_outermost, RevertEnvironment p_revertEnvironment)
	    throws IOException
	{
		// Starts from an empty lost-relation map; the map is handed to the result near the end of
		// this method.
		_lostRelations.clear();

		if (_logRevert)
			Log.printInfoText("Start of MDFDeltaModelBinaryTransformation.revertInternal"); //$NON-NLS-1$
		// Both per-revert collections are recreated, so no-read-access data from an earlier revert
		// on this instance is not reused.
		_noReadAccessUUIDs = new aquintos.utilities.collections.HashSet<UUIDInvisibleToParentUUID>();
		_xmiidsOfNoReadAccessObjects = new HashSet<String>();

		DeltaModelMergeResult<MDFDeltamodel> deltaModelMergeResult;
		IMDFModelBridge<?, ?, ?> _mdfModelBridge = p_outermost.getModelBridge();

		IInternalMDFOutermostPackage outermost = (IInternalMDFOutermostPackage) p_outermost;

		// Counted only when the root check at the end is enabled; 0 otherwise.
		int mainRootCountBeforeMerge = (_revertEnvironment._logMultipleRootsAfterMerge) ? outermost.getRoots().size() : 0;

		MDFDeltamodel deltaModel = _revertEnvironment._deltaModel;

		boolean successfulMerge = false;
		deltaModelMergeResult = new DeltaModelMergeResult<MDFDeltamodel>(deltaModel);

		// One reader serves the whole method. Each step consumes its own section, so the calls
		// below must stay in stream order.
		IBinaryReader binaryReader = p_binaryModelWrapper.createReader();
		try
		{
			// Merging mode is entered with the negation of _collectModelChanges and left when this
			// block ends.
			try (MDFAutoCloseable c = outermost.execWithIsMerging(!p_revertEnvironment._collectModelChanges))
			{
				// Cancellation before anything is read leaves the model untouched.
				if (p_progressMonitor.isCanceled())
				{
					deltaModelMergeResult.setMergeStatus(MergeStatus.MERGE_FAILED_MODEL_UNCHANGED);
					return deltaModelMergeResult;
				}
				binaryReader.readModelInfo();

				// Moves the package's numeric ID counter on, using the value stored in the
				// wrapper, before any object is created.
				outermost.updateNextFreeNumericID(p_binaryModelWrapper.getNextFreeArtifactId());

				// Same empty check as in revertWithEnvironment: an empty wrapper gets
				// EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED and no section is read.
				if (p_binaryModelWrapper.isEmpty())
				{
					deltaModelMergeResult.setMergeStatus(MergeStatus.EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED);
				}
				else
				{
					// Remembered so the finally block can restore it; the flag bits added below
					// count for undo only during this merge.
					int objectStatusFlagConsideredForUndo = outermost.getObjectStatusFlagConsideredForUndo();

					try
					{
						// The bit that handleChangedObject reads as recreated locally is added
						// only when the environment asks for recreated-locally handling and the
						// static SET_RECREATION_FLAG is true.
						if (p_revertEnvironment._revertWithRecreatedLocally && SET_RECREATION_FLAG)
							outermost.addObjectStatusFlagConsideredForUndo(8192);
						// The bit that handleChangedObject reads as checked out is always added.
						outermost.addObjectStatusFlagConsideredForUndo(32);

						// The string section comes first in the stream and is consumed before any
						// record.
						binaryReader.readStringsByteArray();

						// Changed/added bookkeeping is reset for each revert; relation handling
						// later uses it to decide which relations may have changed.
						_replacedArtifacts.clearChangedOrAddedObjects();
						// Checkout hints come before the object records; mergeCompositeRelations
						// later uses them to mark parents as checked out.
						handleCheckoutHintsObjects(binaryReader, deltaModel);

						if (p_progressMonitor.isCanceled())
						{
							// An early return still passes through the finally block below.
							// successfulMerge is false there, so the status becomes
							// MERGE_FAILED_MODEL_CHANGED when the delta model already has content,
							// and MERGE_FAILED_MODEL_UNCHANGED otherwise.
							return deltaModelMergeResult;
						}

						// Objects come first, because relation handling looks up sources and
						// targets among the objects created or changed here.
						mergeObjects(binaryReader, p_revertEnvironment, _mdfModelBridge, deltaModel);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						// Relations come next; the variant, context-mapping and implicit-check-in
						// sections follow them in the stream.
						mergeRelations(binaryReader, p_revertEnvironment, outermost, deltaModel);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						mergeVariants(binaryReader, _mdfModelBridge, deltaModel);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						mergeContextMappings(binaryReader, _mdfModelBridge, deltaModel);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						handleImplicitCheckedInObjects(binaryReader, deltaModel, _mdfModelBridge);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						// Reads no stream data, so it can sit between stream sections; it runs
						// only when the environment enables LRS calculation.
						if (p_revertEnvironment._enableLRSCalculation)
							handleAdditionalLRS(deltaModel, p_outermost);

						// Also reads no stream data; it works on the changed-UUID map filled by
						// the object records.
						doNecessaryMorphToRevisionBranch(_mdfModelBridge, deltaModel);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						// The proxy sections are read after implicit check-ins; they create
						// proxies for XMIIDs without loading objects.
						mergeUuidToXmiidPairs(binaryReader, _mdfModelBridge);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						// Invalidates rights caches for every object the delta model records as
						// created.
						handleChangedAuthority(deltaModel.getUUIDsOfCreatedObjects(), p_outermost);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						// Deferred is-new handling for UUIDs whose object was not loaded when
						// their changed-UUID record was read.
						handleIsNewFlag(p_outermost);

						// Runs after relations are restored, so no-read-access objects are
						// replaced by proxies only once all links to them exist.
						removeNoReadAccessObjects(outermost);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						if (deltaModel.existContent() == false)
							deltaModel = null;

						if (_revertEnvironment._logMultipleRootsAfterMerge)
						{
							if (!outermost.isTemporaryOutermost())
							{
								Set<MDFObject> rootsAfterMerge = outermost.getRoots();
								int rootCountAfterMerge = rootsAfterMerge.size();
								// An error is logged unless the merge created the first root (0
								// before, 1 after) or the root count did not grow. Example: 2
								// before and 3 after logs an error; 0 and 1, or 3 and 2, do not.
								if (!(mainRootCountBeforeMerge == 0 && rootCountAfterMerge == 1) &&
								    !(rootCountAfterMerge <= mainRootCountBeforeMerge))
								{
									Log.errorMessage(
									    "Multiple roots exist after merging delta model. Result may not be correct. Before merge: {0}, after merge: {1}", //$NON-NLS-1$
									    mainRootCountBeforeMerge, rootCountAfterMerge);
								}
								// A merge into an empty package that leaves no root is reported
								// separately.
								if (mainRootCountBeforeMerge == 0 && rootsAfterMerge.isEmpty())
								{
									Log.errorMessage("No roots exist after merging delta model. Result is incorrect."); //$NON-NLS-1$
								}
							}
						}

						successfulMerge = true;
					}
					catch (UnsupportedEncodingException e)
					{
						Log.logException(Messages.getString("MDFDeltaModelBinaryTransformation.exception.encodingFailed"), e); //$NON-NLS-1$
					}
					catch (Exception e)
					{
						// Exceptions are logged here and not rethrown; the finally block still
						// sets a failure status based on the delta model's content.
						Log.logException(Messages.getString("MDFDeltaModelBinaryTransformation.exception.unexpectedError"), e); //$NON-NLS-1$
					}
					finally
					{
						// Undo flags are restored before the status is chosen, on success, on
						// failure and on early return.
						outermost.setObjectStatusFlagConsideredForUndo(objectStatusFlagConsideredForUndo);
						if (successfulMerge)
						{
							// No-read-access proxies queued by fillRelation are passed on only for
							// a successful merge.
							deltaModelMergeResult.setNoReadAccessProxiesToResolve(_noReadAccessProxiesToResolveAfterwards);
							deltaModelMergeResult.setMergeStatus(MergeStatus.MERGE_SUCCESS);
						}
						else if (deltaModel != null && deltaModel.existContent())
							deltaModelMergeResult.setMergeStatus(MergeStatus.MERGE_FAILED_MODEL_CHANGED);
						else
							deltaModelMergeResult.setMergeStatus(MergeStatus.MERGE_FAILED_MODEL_UNCHANGED);
					}
				}
				// The cancellation returns leave before this call, so those results are not given
				// the lost relations.
				deltaModelMergeResult.setLostRelations(_lostRelations);
			}
		}
		finally
		{
			// The reader is finished even after cancellation or an exception; a failure to finish
			// is only logged.
			_lostRelations.clear();
			if (binaryReader != null)
			{
				try
				{
					binaryReader.finish();
				}
				catch (IOException e)
				{
					Log.logException("", e); //$NON-NLS-1$
				}
			}
		}

		if (_logRevert)
		{
			Log.printInfoText("End of MDFDeltaModelBinaryTransformation.revertInternal: {0}", deltaModelMergeResult.getMergeStatus()); //$NON-NLS-1$
		}
		return deltaModelMergeResult;
	}

	
	/**
	 * Processes the old UUIDs deferred in _handleIsNewFlagForReuses; only root UUIDs with a
	 * reusable container have any effect.
	 */
	private void handleIsNewFlag(MDFOutermostPackage outermost) {
		for (String uuid : _handleIsNewFlagForReuses) {
			handleIsNewFlagForReusedObjects(outermost, uuid);
		}
	}

	/**
	 * Gives every changed or added container root that still has a composite a fresh local reuse
	 * sequence when its current one is already in use. Nothing happens when the package has no
	 * reusable container support.
	 */
	private void handleAdditionalLRS(MDFDeltamodel deltaModel,
			MDFOutermostPackage outermostPackage) {
		if (!outermostPackage.hasReusableContainerSupport()) {
			return;
		}
		
		// changed and added objects that are a container root
		for (String xmiId : _replacedArtifacts.getChangedOrAddedObjects()) {
			MDFObject artifact = outermostPackage.getElementByXmiId(xmiId);
			// Only container roots that still have a composite get a new local reuse sequence.
			// Top-level roots and ids without a loaded object are skipped.
			if (artifact == null || !artifact.mdfIsMDFContainerRoot() || artifact.refImmediateComposite() == null) {
				continue;				
			}
			
			MContainer<?> artifactContainer = artifact.mdfGetMDFContainer();
			int newLRS = MContainerUtil.calculateNewLocalReuseSequenceIfActualLRSIsAlreadyUsed(artifactContainer);			
			// Only a real change touches the delta model. The UUID is removed from the created set
			// before mdfChangeLocalReuseSequence and added again afterwards, so the set holds the
			// UUID as it reads after the change.
			if (newLRS != artifactContainer.mdfGetLocalReuseSequence()) {
				deltaModel.removeUUIDOfCreatedObjects(artifact.getUUID());
				((InternalMDFObject) artifact).mdfChangeLocalReuseSequence(newLRS);
				deltaModel.addToCreatedObjectsCollection(artifact.getUUID());
			}
		}
		
	}

	/**
	 * Handles each changed UUID pair whose new UUID resolves to a container root. The root is
	 * morphed to the new revision or branch when either one changed. For an absolute revision
	 * increase on the same branch, everything in the old version's container instances is also
	 * marked as not newest.
	 */
	private static void doNecessaryMorphToRevisionBranch(
			IMDFModelBridge<?, ?, ?> mdfModelBridge, MDFDeltamodel deltaModel) {
		if (!mdfModelBridge.getGenericExtend()
				.hasReusableContainerSupport()) {
			return;
		}

		for (Map.Entry<String, String> entry : deltaModel.getChangedUUIDMap()
				.entrySet()) {

			String oldUUID = entry.getKey();
			String newUUID = entry.getValue();
			final MDFOutermostPackage outermostPackage = mdfModelBridge
					.getGenericExtend();
			MDFObject mdfObj = outermostPackage
					.getElementByUUID(newUUID);

			if (mdfObj == null || !mdfObj.mdfIsMDFContainerRoot()) {
				continue;
			}
			final ComposedUUID parsedNewUUID = ComposedUUIDParser
					.parseComposedUUID(newUUID);
			if (UUIDCompareUtil.isBranchChanged(oldUUID, newUUID)
					|| UUIDCompareUtil
							.isRevisionChanged(oldUUID, newUUID)) {
				// The incrementor ignores the revision it is given and always answers with the
				// revision of the new UUID.
				MDFObject.IRevisionIncrementor revisionIncrementor = revision -> parsedNewUUID.getRevision();
				mdfObj.mdfMorphToRevisionBranch(
						revisionIncrementor,
						parsedNewUUID.getBranchUUID(), true, false);
			}
			final ComposedUUID parsedOldUUID = ComposedUUIDParser
					.parseComposedUUID(oldUUID);			
			// Example: old revision 3 and new revision 5 on the same branch, both absolute, clear
			// newest-revision status for everything in the old container's instances. Relative
			// revisions, a new number of 3 or less, or a branch change skip this.
			if (UUIDCompareUtil.isRevisionChanged(oldUUID, newUUID)) {
				// newer absolute revision on the same branch -> the reuses of the old version are no longer the newest revision
				if(parsedNewUUID.isRelativeRevision() || parsedOldUUID.isRelativeRevision()) {
					continue;
				}
				if(parsedNewUUID.getRevisionAsNumber() <= parsedOldUUID.getRevisionAsNumber()) {
					continue;
				}
				if(UUIDCompareUtil.isBranchChanged(oldUUID, newUUID)) {
					continue;
				}
				// The container is found by the version ID of the old UUID; no container means
				// nothing to mark.
				final MContainerType<?> reusableContainerByUUID = outermostPackage.getReusableContainerByUUID(ComposedUUIDParser.extractVersionID(oldUUID));
				if(reusableContainerByUUID != null) {
					final Collection<?> instances = reusableContainerByUUID.mdfGetInstances();
					for (Object object : instances) {
						MContainerInstance<?> containerInstance = (MContainerInstance<?>) object;
						Collection<MDFObject> contained = containerInstance.mdfGetContained();
						for (MDFObject mdfObject : contained) {
							((GMDObject)mdfObject).setNewestRevisionStatus(false);
						}
					}
				}
			} 
			

		}

	}

	/**
	 * Dispatches object records by marker until -1. changedUUIDsNewToOld is filled by changed-UUID
	 * records and read by changed-object records, so a changed object is found under its old UUID
	 * only if its changed-UUID record came earlier in the stream. Returns the XMIIDs of changed
	 * records that were skipped.
	 */
	private Set<String> mergeObjects(IBinaryReader gis,
			RevertEnvironment environment,
			IMDFModelBridge<?, ?, ?> bridge, MDFDeltamodel deltaModel)
			throws IOException, GModelBridgeException,
			MDFLocalTypeChangeException {

		Set<String> skippedChangedObjects = new HashSet<String>();

		boolean continueReadingObjectsByteArray = true;
		int type = gis.readNextType();
		Map<String, String> changedUUIDsNewToOld = new HashMap<String, String>();

		while (continueReadingObjectsByteArray) {

			// A non-negative marker here means the relation section was reached without the -1 end
			// marker; reading stops and this is logged.
			if (type >= 0) {
				Log.errorMessage("stopped reading objects without FILE_END");
				break;
			}

			// Markers without a case are passed over, and the next marker is fetched anyway.
			switch (type) {

			// ====== Changed UUID =======
			case -9:
				handleChangedUUIds(gis, bridge, deltaModel, changedUUIDsNewToOld);
				break;

			// ====== Removed Object =====
			case -6:
				handleRemovedObject(gis, bridge, deltaModel);
				break;

			// ======= ADDED OBJECT / METADATA ======
			case -7:
				handleAddedObject(gis, bridge, environment, deltaModel,
						false);

				break;

			// ====== CHANGED OBJECT / METADATA ======
			case -8:
				handleChangedObject(gis, bridge, environment, deltaModel,
						skippedChangedObjects, changedUUIDsNewToOld);

				break;

				// ====== READ-ONLY OBJECTS
			case -19:

				collectUUIDOfReadOnlyObjects(gis);
				break;

			// ======= NO READ ACCESS =======
			case -20:

				collectUUIDOfNoReadAccessObjects(gis);
				break;

			// ======= FILE END =======
			case -1:
				continueReadingObjectsByteArray = false;
				break;
			}
			type = gis.getNextMarker();
		}


		return skippedChangedObjects;
	}

	/**
	 * Handles one changed-UUID record. It records the old/new pair in the delta model and in the
	 * local map, updates checkout and revision state, and rewrites the local object's UUID
	 * according to whether either UUID is a root.
	 */
	private void handleChangedUUIds(IBinaryReader reader, IMDFModelBridge<?, ?, ?> bridge, MDFDeltamodel deltaModel, Map<String, String> changedUUIDsNewToOld) throws IOException {
		reader.readChangedUUID();

		String oldUUID = reader.getOldUUID();
		String newUUID = reader.getNewUUID();
		boolean isCheckedOut = reader.isCheckedOut();

		MDFObject objWithChangedUUID = bridge.getGenericExtend().getElementByUUID(oldUUID);

		ComposedUUID oldComposedUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
		ComposedUUID newComposedUUID = ComposedUUIDParser.parseComposedUUID(newUUID);
		
		// Runs before the parts are copied below, while the parsed old UUID still has its own
		// revision and branch.
		handleChangedVersionIdIfNecessary(bridge, newUUID, objWithChangedUUID, oldComposedUUID, newComposedUUID);		
		
		// After revision, branch and local reuse sequence are copied from the new UUID, equals
		// compares only the remaining parts. Example: two UUIDs that differ only in revision then
		// count as equal, so the object just takes the new UUID.
		oldComposedUUID.setRevision(newComposedUUID.getRevision());
		oldComposedUUID.setBranchUUID(newComposedUUID.getBranchUUID());
		oldComposedUUID.setLocalReuseSequence(newComposedUUID.getLocalReuseSequence());

		// Applies only to a checkout that keeps context and branch but changes revision; see
		// isCheckedOutAsRevision.
		if (isCheckedOut
				&& isCheckedOutAsRevision(bridge, oldUUID, newUUID)) {

			if (_setIsNewFlagForReusedObjects) {
				if (objWithChangedUUID != null) {
					// if checked out as revision mark all remaining reuses as
					// old
					handleIsNewFlagForReusedObjects(bridge.getGenericExtend(),
							oldUUID);
				} else {
					// The object is not loaded yet, so the reuse handling waits for
					// handleIsNewFlag at the end of revertInternal.
					_handleIsNewFlagForReuses.add(oldUUID);
				}
			}

		}
		if (objWithChangedUUID != null) {
			// Objects not locked by the current user get a LOCKED missing state in the
			// ignore-check-in result, if the package keeps one.
			if(!objWithChangedUUID.refIsLockedByCurrentUser()) {  
				putMissingArtifactState(objWithChangedUUID, ModifiableState.LOCKED);
			}
			deltaModel.addChangedUUIDMap(oldUUID, newUUID);
			changedUUIDsNewToOld.put(newUUID, oldUUID);
			((GMDObject) objWithChangedUUID).setCheckoutStatus(isCheckedOut);
			// Equal after the copy means only version parts changed, so the full new UUID is
			// taken.
			if(oldComposedUUID.equals(newComposedUUID)) {
				((InternalMDFObject) objWithChangedUUID).mdfInternalSetUUID(newComposedUUID.toString());
			} else if (oldComposedUUID.isRoot() || newComposedUUID.isRoot()) {				
				if(oldComposedUUID.isRoot() && !newComposedUUID.isRoot()) {
					// object becomes reuse -> remove it from the model
					handleUUIDChangeFromRootToNonRoot(bridge, oldUUID);
				} else if(!oldComposedUUID.isRoot() && newComposedUUID.isRoot()) {
					// object becomes ROOT
					((InternalMDFObject) objWithChangedUUID).mdfInternalSetUUID(newComposedUUID.toString());	
				} else {
					// change to another root -> not the ComposedUUID
					((InternalMDFObject) objWithChangedUUID).mdfInternalSetUUID(newUUID);
				}					
			} else {				
				// both non-root: only take over a changed object UUID
				if (!oldComposedUUID.getObjectUUID().equals(newComposedUUID.getObjectUUID())) {
					// The old UUID is parsed again to undo the copied version parts, so only the
					// object part changes and revision, branch and reuse sequence stay as they are
					// locally.
					oldComposedUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
					oldComposedUUID.setObjectUUID(newComposedUUID.getObjectUUID());
					((InternalMDFObject) objWithChangedUUID).mdfInternalSetUUID(oldComposedUUID.toString());
				}				
			}							
		} else {
			// For an object that is not loaded, the pair is recorded only when nothing but version
			// parts changed.
			if(oldComposedUUID.equals(newComposedUUID)) {
				deltaModel.addChangedUUIDMap(oldUUID, newUUID);
			}
		}
	}

	/**
	 * When revision or branch differ, the affected object (falling back to a lookup by the new
	 * UUID) goes into _artifactsReplaced and loses its CHECKED_OUT missing state; both helpers
	 * ignore a null object.
	 */
	private void handleChangedVersionIdIfNecessary(IMDFModelBridge<?, ?, ?> bridge, String newUUID,
			MDFObject objWithChangedUUID, ComposedUUID oldComposedUUID,
			ComposedUUID newComposedUUID) {		
		
		// revision or branch changed -> artifact replaced, no longer checked out
		if (!oldComposedUUID.getRevision().equals(newComposedUUID.getRevision()) || !oldComposedUUID.getBranchUUID().equals(newComposedUUID.getBranchUUID())){
			MDFObject artifactReplaced = objWithChangedUUID;
			if(artifactReplaced == null) {
				artifactReplaced = bridge.getGenericExtend().getElementByUUID(newUUID);
			}				
			addArtifactReplaced(artifactReplaced);
			removeMissingArtifactState(objWithChangedUUID, ModifiableState.CHECKED_OUT);
		}
	}

	/**
	 * Deletes the loaded root whose UUID turns into a non-root: invalidates rights caches, logs,
	 * detaches and deletes. Unlike handleRemovedObject, it records no lost relations and no
	 * deletion in the delta model.
	 */
	private void handleUUIDChangeFromRootToNonRoot(IMDFModelBridge<?, ?, ?> bridge, String oldUUID) {
		// compare with handleRemovedObject
		MDFObject oldRemovedMDFObject = bridge.getGenericExtend().getElementByUUID(oldUUID);
		if(oldRemovedMDFObject != null) {
			handleChangedAuthority(oldRemovedMDFObject);
			logRemovedObject(oldRemovedMDFObject);
			((InternalMDFObject) oldRemovedMDFObject).mdfDetach();
			oldRemovedMDFObject.mdfDeleteInContext();
		}	
	}

	/**
	 * True only with reusable container support, equal context UUIDs, different revisions, and an
	 * old branch UUID that is null or equal to the new one. Example: same context, revision 2 to
	 * 3, same branch gives true; a branch change gives false.
	 */
	private static boolean isCheckedOutAsRevision(
			IMDFModelBridge<?, ?, ?> mdfModelBridge, String oldUUID,
			String newUUID) {
		if (!mdfModelBridge.getGenericExtend()
				.hasReusableContainerSupport()) {
			return false;
		}
		final ComposedUUID oldComposedUUID = ComposedUUIDParser
				.parseComposedUUID(oldUUID);
		final ComposedUUID newComposedUUID = ComposedUUIDParser
				.parseComposedUUID(newUUID);
		// same context and a different revision -> a new revision has been
		// checked out; the branch id has to remain the same

		if (!oldComposedUUID.getContextUUID().equals(
				newComposedUUID.getContextUUID())) {
			return false;
		}
		if (oldComposedUUID.getRevision().equals(
				newComposedUUID.getRevision())) {
			return false;
		}
		if (oldComposedUUID.getBranchUUID() == null
				|| oldComposedUUID.getBranchUUID().equals(
						newComposedUUID.getBranchUUID())) {
			// current UUID has no branch UUID or branch UUID is the same
			return true;
		} else {
			return false;
		}

	}

	/**
	 * For a root UUID, marks the root of every other instance of its reusable container as no
	 * longer the newest revision; the instance whose root still has oldUUID keeps its status.
	 * Non-root UUIDs and missing containers change nothing.
	 */
	private static void handleIsNewFlagForReusedObjects(
			MDFOutermostPackage outermostPackage, String oldUUID) {
		final ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
		// only ROOT objects are handled here
		if(!composedUUID.isRoot()){
			return;
		}
		
		MContainerType<?> reusableContainerByUUID = outermostPackage
				.getReusableContainerByUUID(composedUUID.getVersionID());
		if (reusableContainerByUUID != null) {
			Collection<?> reusedList = reusableContainerByUUID
					.mdfGetInstances();
			for (Object object : reusedList) {
				if (!(object instanceof MContainerInstance)) {
					continue;
				}

				MContainerInstance<?> instance = (MContainerInstance<?>) object;
				if (((MDFObject) instance.mdfGetRoot()).getUUID().equals(
						oldUUID)) {
					continue;
				}
				((GMDObject) instance.mdfGetRoot()).setNewestRevisionStatus(false);
			}
		} else {
			return; // no reuses -> nothing to do here
		}
	}

	/**
	 * Handles one removed-object record. The XMIID is mapped and checked against _ignoredObjects
	 * first; the object is then looked up by UUID and, failing that, by XMIID. The deletion is
	 * recorded in the delta model even when no local object or proxy exists.
	 */
	private void handleRemovedObject(IBinaryReader gis, IMDFModelBridge<?, ?, ?> bridge, MDFDeltamodel deltaModel) throws IOException {
		gis.readRemovedMetaData();
		String removedUuid = gis.getUuid();
		String removedXMIID = gis.getObjectName();
		// Tells whether all remaining reuses of a removed root stay readable; it is used only for
		// root UUIDs below.
		boolean readAccessOnAllRemainingReuses = gis.getAllRemainingReusesHaveReadAccess();

		// The ignore check, the XMIID lookup and the proxy cleanup all use the mapped XMIID.
		if (_currentMapOld2NewXMIID.containsKey(removedXMIID)) {
			removedXMIID = _currentMapOld2NewXMIID.get(removedXMIID);
		}

		if (_ignoredObjects.contains(removedXMIID)) {
			/* object to ignore */
			return;
		}

		// found the object that we want to remove
		ObjectData removedObjectData = new ObjectData(removedUuid, removedXMIID);

		String uuidOfRemovedObject = removedObjectData.getUuid();

		// first look up the object by UUID
		MDFObject oldRemovedMDFObject = bridge.getGenericExtend().getElementByUUID(uuidOfRemovedObject);			   

		// Rights caches are invalidated only for an object found by UUID.
		if (oldRemovedMDFObject != null) {
			handleChangedAuthority(oldRemovedMDFObject);			
		} else {
			// not found by UUID -> look it up by XMIID
			String xmiIdOfRemovedObject = removedObjectData.getXmiid();
			oldRemovedMDFObject = bridge.getGenericExtend().getElementByXmiId(xmiIdOfRemovedObject);
		}
		
		// remove new reuse invisibility-state of all remaining reuses, if root of content is no longer reuse invisible 
		if (ComposedUUIDParser.extractIsRoot(uuidOfRemovedObject)
				&& readAccessOnAllRemainingReuses) {
			// When a removed root leaves all remaining reuses readable, every object in each
			// reuse's container gets its invisible-reuse status cleared.
			final Collection<MDFObject> reuses = MDFObjectUtil.getReusesByUUID(uuidOfRemovedObject, bridge.getGenericExtend());
			for (MDFObject reuse : reuses) {
				Collection<MDFObject> contained = reuse.mdfGetMDFContainer().mdfGetContained();
				for (MDFObject mdfObject : contained) {
					((GMDObject)mdfObject).setInvisibleReuse(false);
				}
			}
		}
		
		if (oldRemovedMDFObject != null) {
			// Lost relations are recorded before mdfDetach, while the object's relation values can
			// still be read.
			logRemovedObject(oldRemovedMDFObject);
			addLostRelations(oldRemovedMDFObject);
			((InternalMDFObject) oldRemovedMDFObject).mdfDetach();	
			oldRemovedMDFObject.mdfDeleteInContext();
		} else {
			// it is possible that object is not in the model but a proxy is still existing
			AbstractMDFObjectProxy proxy = ((IInternalMDFOutermostPackage)bridge.getGenericExtend()).getProxy(removedXMIID);
			if(proxy != null) {
				((IInternalMDFOutermostPackage)bridge.getGenericExtend()).deleteProxy(removedXMIID);
			}
		}
		deltaModel.addToDeletedObjects(removedObjectData);
	}

	/**
	 * Logs only when revert logging is on; the former container is read before the caller detaches
	 * the object.
	 */
	private void logRemovedObject(MDFObject oldRemovedMDFObject) {
		if(!_logRevert) {
			return;
		}
		MDFObject immediateComposite = oldRemovedMDFObject.refImmediateComposite();
		if(immediateComposite != null) {
			Log.printInfoText("Object {0} deleted (former container: {1})", new Object[]{getLogOutput(oldRemovedMDFObject), getLogOutput(immediateComposite)});
		} else {
			Log.printInfoText("Object {0} deleted (former container: none)", new Object[]{getLogOutput(oldRemovedMDFObject)});
		}

	}

	/**
	 * Invalidates the rights cache of the artefact that getProtectedArtefactOfAuthorityAssignment
	 * returns for the changed object. Nothing happens without an authority provider or such an
	 * artefact.
	 */
	private static void handleChangedAuthority(
			MDFObject changedArtifact) {
		IAuthorityProvider<?, ?, ?> authorityProvider = changedArtifact.mdfGetOutermostPackage().getAuthorityProvider();
		if(authorityProvider != null) {
			MDFObject protectedArtefact =  authorityProvider.getProtectedArtefactOfAuthorityAssignment(changedArtifact);
			if(protectedArtefact != null) {
				protectedArtefact.invalidateRightsManagementCache();			
			}
		}
	}

	/**
	 * UUIDs with no loaded object are skipped.
	 */
	private static void handleChangedAuthority(Set<String> changedArtifacts, MDFOutermostPackage outermost) {
		for (String uuid : changedArtifacts) {
			MDFObject elementByUUID = outermost.getElementByUUID(uuid);
			if(elementByUUID != null) {
				handleChangedAuthority(elementByUUID);
			}
		}	
	}
	
	/**
	 * The record is read only to move the reader on; nothing is kept.
	 */
	private static void collectUUIDOfReadOnlyObjects(IBinaryReader gis)
			throws IOException {
		gis.readReadOnlyMetaData();
	}

	/**
	 * Keeps the UUID and parent version ID of each no-read-access record;
	 * removeNoReadAccessObjects acts on them after relations are merged.
	 */
	private void collectUUIDOfNoReadAccessObjects(IBinaryReader gis)
			throws IOException {
		gis.readNoReadAccessMetaData();
		_noReadAccessUUIDs.add(new UUIDInvisibleToParentUUID(gis.getUuid(), gis.getParentVersionId()));
	}

	/**
	 * Handles one changed-object record. The local object is looked up by UUID, by the old UUID
	 * from earlier changed-UUID records, by mapped XMIID, or by container and type UUID. A found
	 * object gets UUID, XMIID, status flags, class and attributes from the record. Every exit
	 * leaves the reader after the record.
	 */
	private void handleChangedObject(IBinaryReader binaryReader, IMDFModelBridge<?, ?, ?> bridge,
			RevertEnvironment environment, MDFDeltamodel deltaModel,
			Set<String> skippedChangedObjects, Map<String, String> changedUUIDsNewToOld)
					throws IOException, GModelBridgeException,
					MDFLocalTypeChangeException {
		
		binaryReader.readObjectInfo();

		// Ignored records still count as changed, so relation handling treats them as possibly
		// changed, and the rest of the record is skipped.
		if (_ignoredObjects.contains(binaryReader.getObjectName())) {
			_replacedArtifacts.addChangedOrAddedObject(binaryReader.getObjectName());
			binaryReader.navigateToNextObject();
			return;
		}

		String changedUuid = binaryReader.getUuid();

		// Status bits are decoded once; which of them are written back depends on
		// isMergeDbConcerningObjectFlags.
		int objectStatus = binaryReader.getObjectStatusFlags();
		boolean isLocked = ObjectStatusFlagsUtil.containsFlags(objectStatus, 1);
		boolean isSharedLocked = ObjectStatusFlagsUtil.containsFlags(objectStatus, 131072);
		boolean isCheckedOut = ObjectStatusFlagsUtil.containsFlags(objectStatus, 32);
		boolean isCheckedOutInDB = ObjectStatusFlagsUtil.containsFlags(objectStatus, 1024);
		boolean isNewestRevision = ObjectStatusFlagsUtil.containsFlags(objectStatus, 64);
		boolean isRecreatedLocally = ObjectStatusFlagsUtil.containsFlags(objectStatus, 8192);

		MDFObject changedMDFObject = bridge.getGenericExtend().getElementByUUID(changedUuid);
		if (changedMDFObject == null) {
			// The changed UUID map may tell under which old UUID the object is known locally.
			String oldUuid = changedUUIDsNewToOld.get(changedUuid);
			// The old UUID is known only if its changed-UUID record appeared earlier in this
			// stream.
			changedMDFObject = bridge.getGenericExtend().getElementByUUID(oldUuid);
		}

		// With _mergeObjectWhenLockedByUser set, local state wins for objects the current user has
		// locked: the whole record is skipped.
		if (_mergeObjectWhenLockedByUser &&
				changedMDFObject!=null && 
				isLockedByCurrentUser(changedMDFObject)) {
			binaryReader.navigateToNextObject();
			return;
		}
		
		if (changedMDFObject == null) {
			// No changed object found by UUID -> try by XMIID before giving up.
			
			if((_addObjectInsteadOfChange.contains(binaryReader.getObjectName())||environment._alwaysAddInsteadOfChange) && 
				handleAddedObject(binaryReader, bridge, environment, deltaModel, true)) {
				// handleAddedObject returns false only when the XMIID already exists and identical
				// objects are accepted; change handling then goes on with the object info already
				// read.
				return;
			}
			
			String xmiid = binaryReader.getObjectName();
			if(_currentMapOld2NewXMIID.containsKey(binaryReader.getObjectName())) {
				xmiid = _currentMapOld2NewXMIID.get(binaryReader.getObjectName());
			}
			MDFObject elementByXMIID = bridge.getGenericExtend().getElementByXmiId(xmiid);
			if (elementByXMIID == null) {
				// Last lookup, by container and type UUID. When it finds an object under another
				// XMIID, the stream XMIID is mapped to it for all later records and relations.
				MDFObject elementForContainer = MDFObjectUtil.getMDFObjectByContainerAndTypeUUID(changedUuid, bridge.getGenericExtend());
				if(elementForContainer!=null && !xmiid.equals(elementForContainer.getXMIID())) {
					_currentMapOld2NewXMIID.put(xmiid, elementForContainer.getXMIID());
					elementByXMIID = elementForContainer;
				}
			}
			if (elementByXMIID == null) {
				/* Add a NoReadAccessProxy if the database supports DynamicLoad and therefore the MDFObject might be available in the database. */
				if (isDynamicLoadSupported(bridge)) {
					// With dynamic load the object may exist in the database, so a no-read-access
					// proxy stands in and the XMIID counts as changed.
					IInternalMDFOutermostPackage mdfOutermostPackageImpl = (IInternalMDFOutermostPackage) bridge.getGenericExtend();
					mdfOutermostPackageImpl.createNoReadAccessProxy(xmiid);
					_replacedArtifacts.addChangedOrAddedObject(xmiid);
				} else {
					// Without dynamic load, the stream XMIID is recorded as skipped and the record
					// is passed over.
					skippedChangedObjects.add(binaryReader.getObjectName());
					Log.trace("Object {0} {1}:{2} doesn't exist locally. Skipping.",
							new Object[]{binaryReader.getObjectClass(), binaryReader.getUuid(), binaryReader.getObjectName()});
				}
			} else {
				changedMDFObject = elementByXMIID;
				
				String oldUUID = changedMDFObject.getUUID();
				ComposedUUID oldComposedUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
				ComposedUUID newComposedUUID = ComposedUUIDParser.parseComposedUUID(changedUuid);
				// Version parts are taken over only when both UUIDs are roots, and the UUID is
				// replaced only if they match afterwards. Non-root objects take over only a
				// differing object UUID and keep their local version parts.
				if(oldComposedUUID.isRoot() && newComposedUUID.isRoot()) {
					/* in case of root-UUIDs do transfer branch revision and local reuse sequence only.
					 * if the UUIDs match, adapt the UUID. */
	
					oldComposedUUID.setRevision(newComposedUUID.getRevision());
					oldComposedUUID.setBranchUUID(newComposedUUID.getBranchUUID());
					oldComposedUUID.setLocalReuseSequence(newComposedUUID.getLocalReuseSequence());
					if (oldComposedUUID.equals(newComposedUUID)) {
						/* Objects checked out as revision get their "new" flag handled before the UUID is updated
						 * to the one from the binary delta. */

						if (isCheckedOutAsRevision(bridge, oldUUID, newComposedUUID.toString())) {
							handleIsNewFlagForReusedObjects(bridge.getGenericExtend(), oldUUID);
						}
						((InternalMDFObject) changedMDFObject).mdfInternalSetUUID(newComposedUUID.toString());
					}
				} else
				/* In case of all non-root types */
				if(!oldComposedUUID.getObjectUUID().equals(newComposedUUID.getObjectUUID())) {
					oldComposedUUID.setObjectUUID(newComposedUUID.getObjectUUID());
					((InternalMDFObject) changedMDFObject).mdfInternalSetUUID(oldComposedUUID.toString());
				}
			}
		}

		if (changedMDFObject == null) {
			binaryReader.navigateToNextObject();
		}
		else {
			handleChangedAuthority(changedMDFObject);
			
			// Chooses the XMIID the object will carry. An existing mapping wins; otherwise, if
			// stream and local UUID match once branch and revision are removed, the local XMIID is
			// kept and the stream XMIID is mapped to it. Example: the same object in another
			// revision keeps its local XMIID.
			String newXmiId = binaryReader.getObjectName();
			if(_currentMapOld2NewXMIID.containsKey(binaryReader.getObjectName())) {
				newXmiId = _currentMapOld2NewXMIID.get(binaryReader.getObjectName());
			}
			// If the UUIDs only differ in branch and revision, keep the local XMIID and remember the mapping.
			else {
				ComposedUUID changedCuid = ComposedUUIDParser.parseComposedUUID(changedUuid);
				changedCuid.setBranchUUID(null);
				changedCuid.setRevision(null);
				ComposedUUID currentCuid = ComposedUUIDParser.parseComposedUUID(changedMDFObject.getUUID());
				currentCuid.setBranchUUID(null);
				currentCuid.setRevision(null);
				if(changedCuid.equals(currentCuid)) {
					_currentMapOld2NewXMIID.put(newXmiId, changedMDFObject.getXMIID());
					newXmiId = changedMDFObject.getXMIID();
				}
			}
			String oldXmiId = changedMDFObject.getXMIID();
			// The XMIID is rewritten only when it actually differs.
			if(!oldXmiId.equals(newXmiId)) {	
				((InternalMDFObject)changedMDFObject).mdfInternalSetXmiId(newXmiId);
			}
			
			// Recorded under the final XMIID, which relation handling looks up later.
			_replacedArtifacts.addChangedOrAddedObject(changedMDFObject.getXMIID());

			// DB-related flags follow the stream only if the environment allows it.
			// Newest-revision status always follows the stream, and the recreation status does
			// whenever SET_RECREATION_FLAG is set.
			if(_revertEnvironment.isMergeDbConcerningObjectFlags()) {
				((GMDObject)changedMDFObject).setLockStatus(isLocked);
				((GMDObject)changedMDFObject).setSharedLockStatus(isSharedLocked);
				((GMDObject)changedMDFObject).setCheckoutStatus(isCheckedOut);
				((GMDObject)changedMDFObject).setDBCheckoutStatus(isCheckedOutInDB);
			}
			((GMDObject)changedMDFObject).setNewestRevisionStatus(isNewestRevision);
			if (SET_RECREATION_FLAG) {
				((GMDObject)changedMDFObject).setRecreatedLocallyStatus(isRecreatedLocally);
			}
	
			// Recorded with the stream UUID, not the local one.
			deltaModel.addToChangedObjectsCollection(changedUuid);
	
			String objectClass = binaryReader.getObjectClass();
			String currentObjectClass = changedMDFObject.mdfGetQualifiedType();
			// A different class replaces the object. changedMDFObject then points to the
			// replacement, so the attribute merge and flag reset below apply to it.
			if (!objectClass.equals(currentObjectClass)) {
				MDFObject beforeClassifierChange = changedMDFObject;
				changedMDFObject = MDFObjectUtil.replaceClassifier(changedMDFObject, objectClass, true, null, false,true);
				_replacedClassifiers.putReplacedClassifier(beforeClassifierChange, changedMDFObject);
				addArtifactReplaced(changedMDFObject);
			}
	
			if (binaryReader.areAttributesFollowed()) {
				handleAttributesForChangedObject(binaryReader, bridge, changedMDFObject);
			}
			
			// Runs last, so it overrides the flags set above from the same status value.
			if(_resetFlagsForExistingObjects)
				resetStatusFlagsForUndo(changedMDFObject, objectStatus);
		}
	}

	/**
	 * Builds the current attribute state as BinaryDeltaAttribute entries, one per locale for
	 * localized values and one for each other attribute, with null kept as null. It then merges
	 * that state against the record's attributes, with or without temporarily enabled authority.
	 */
	private void handleAttributesForChangedObject(IBinaryReader binaryReader, IMDFModelBridge<?, ?, ?> bridge,
			MDFObject changedMDFObject) throws IOException {
		Set<BinaryDeltaAttribute> newAttributes = readBelongingAttributes(binaryReader, bridge);
		Map<MDFAttributeInfo, Object> mdfAttributes = ((InternalMDFObject) changedMDFObject).mdfGetAttributes();

		Set<BinaryDeltaAttribute> oldAttributes = mdfAttributes.entrySet().stream().collect(HashSet::new, (s, e) -> {
			Object value = e.getValue();
			if(value instanceof IMDFLocalized) {
				IMDFLocalized<?> localizedValue = (IMDFLocalized<?>) value;
				for (Locale locale : localizedValue.containedLocales()) {
					s.add(new BinaryDeltaAttribute(e.getKey().getQualifiedName(), Objects.toString(localizedValue.getValue(locale),null), MDFObjectUtil.convertToString(locale), localizedValue instanceof IMDFLocalizedSVNString));
				}
			}
			else {
				s.add(new BinaryDeltaAttribute(e.getKey().getQualifiedName(), Objects.toString(value,null)));
			}
		}, AbstractCollection::addAll);
		
		if(_revertAttributesWithEnabledAuthority) {
			changedObjectsMergingWithEnabledAuthority(changedMDFObject, newAttributes, oldAttributes, bridge);
		} else {
			changedObjectsMerging(changedMDFObject, newAttributes, oldAttributes, bridge);
		}
	}

	/**
	 * Checks if the connected database supports DynamicLoad and therefore the
	 * object which is not present locally might be in the database.
	 * 
	 * @param bridge
	 *            the model bridge
	 * @return true if the database might offer the non existing MDFObject, else
	 *         false
	 */
	private static boolean isDynamicLoadSupported(IMDFModelBridge<?, ?, ?> bridge) {
		// A database without support knowledge counts as not supporting dynamic load.
		IModelAccessSupportKnowledge databaseSupportKnowledge = bridge.getGenericExtend().getDB().getDatabaseSupportKnowledge();
		if (databaseSupportKnowledge != null) {
			return databaseSupportKnowledge.isDynamicLoadSupported();
		}
		return false;
	}

	/**
	 * Handles an added-object record, or a changed record passed on by handleChangedObject with
	 * its object info already read. Returns true when the record is fully handled; false only when
	 * called from change handling with identical objects accepted and the XMIID present.
	 */
	private boolean handleAddedObject(IBinaryReader gis, IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment,
			MDFDeltamodel deltaModel, boolean calledFromHandleChangedObject)
					throws IOException, GModelBridgeException, MDFLocalTypeChangeException {
		if (!calledFromHandleChangedObject)
			gis.readObjectInfo();

		// The XMIID is mapped before the ignore and existence checks.
		String xmiid = findCorrectMIIDIfChanged(gis.getObjectName());
		if (_ignoredObjects.contains(xmiid)) {
			gis.navigateToNextObject();
			return true;
		}

		MDFOutermostPackage outermostPackage = bridge.getGenericExtend();
		MDFObject elementByXmiId = outermostPackage.getElementByXmiId(xmiid);
		
		if (calledFromHandleChangedObject && _acceptIdenticalObjectsInMultipleDeltas && (elementByXmiId != null)) {
			return false;
		}

		// With ignoreExisting set, an existing XMIID is skipped and later records for it are
		// ignored. Its invisible-reuse status is cleared unless the record's status flags carry
		// that bit.
		if (_ignoreExistingObjects && elementByXmiId != null) {
			_ignoredObjects.add(xmiid);
			if (((GMDObject) elementByXmiId).hasInvisibleReuse() && !ObjectStatusFlagsUtil
					.containsFlags(gis.getObjectStatusFlags(), 2097152)) {
				((GMDObject) elementByXmiId).setInvisibleReuse(false);
			}
			gis.navigateToNextObject();
			return true;
		}

		String uuid = gis.getUuid();

		// The new instance is created before the existence check; it is deleted again if an
		// existing object is reused.
		MDFObject addedMDFObject = bridge.createMDFObjectByName(gis.getObjectClass());

		// Only loaded objects are found, by UUID or, for non-root pairs, by the old UUID from the
		// delta model's changed-UUID map.
		MDFObject oldRemovedMDFObject = getArtifactByUuidResolvingDependentArtifacts(bridge.getGenericExtend(), gis.getUuid(), deltaModel);
		// A loaded object with the same UUID is reused when its XMIID matches. Otherwise it is
		// deleted, and the new instance takes its place below.
		if (oldRemovedMDFObject != null) {
			/* current xmiIDs might differ from new xmiIDs before the actual replacement of the artifacts was done.
			 * so make sure to not delete and readd the object because of the changed xmiIDs 
			 * if it is not necessary or if it is locked by the current user
			 */
			if (oldRemovedMDFObject.getXMIID().equals(xmiid)) {
				/* the replacedElement already exists and the newly created object is not needed anymore */
				addedMDFObject.mdfDeleteInContext();
				
				// Objects that the current user has locked keep their state; the record is
				// consumed and counts as handled.
				if (_mergeObjectWhenLockedByUser && isLockedByCurrentUser(oldRemovedMDFObject)) {
					gis.navigateToNextObject();
					return true;
				}
				
				MDFObject replacedMDFObject;
				
				// A class mismatch replaces the existing object with one of the record's class, so
				// the attributes below are merged into the replacement.
				if (!oldRemovedMDFObject.getClass().equals(addedMDFObject.getClass())) {
					// replace the mdf object if not of the right type
					replacedMDFObject = MDFObjectUtil.replaceClassifier(oldRemovedMDFObject, addedMDFObject.mdfGetQualifiedType(),true, null, true, true);
				} 
				else {
					replacedMDFObject = oldRemovedMDFObject;
				}
					
				if (gis.areAttributesFollowed()) {
					Set<BinaryDeltaAttribute> newAttributes = readBelongingAttributes(gis, bridge);
					Map<MDFAttributeInfo, Object> mdfAttributes = ((InternalMDFObject) replacedMDFObject).mdfGetAttributes();

					// Current attribute state of the reused object, built the same way as in
					// handleAttributesForChangedObject, so only real differences are written.
					Set<BinaryDeltaAttribute> oldAttributes = mdfAttributes.entrySet().stream().collect(HashSet::new, (s, e) -> {
						Object value = e.getValue();
						if(value instanceof IMDFLocalized) {
							IMDFLocalized<?> localizedValue = (IMDFLocalized<?>) value;
							for (Locale locale : localizedValue.containedLocales()) {
								s.add(new BinaryDeltaAttribute(e.getKey().getQualifiedName(), Objects.toString(localizedValue.getValue(locale),null), MDFObjectUtil.convertToString(locale), localizedValue instanceof IMDFLocalizedSVNString));
							}
						}
						else {
							s.add(new BinaryDeltaAttribute(e.getKey().getQualifiedName(), Objects.toString(value,null)));
						}
					}, AbstractCollection::addAll);

					changedObjectsMerging(replacedMDFObject, newAttributes, oldAttributes, bridge);
				}
				// A reused object still counts as created in the delta model.
				deltaModel.addToCreatedObjectsCollection(uuid);
				
				if(_resetFlagsForExistingObjects) {
					int statusFlag = gis.getObjectStatusFlags();
					resetStatusFlagsForUndo(replacedMDFObject, statusFlag);
				}
				
				addArtifactReplacedNew(replacedMDFObject);
				_replacedArtifacts.addChangedOrAddedObject(replacedMDFObject.getXMIID());
				
				return true;
			}
			else {
				((InternalMDFObject)oldRemovedMDFObject).mdfDetach();
				// With a different XMIID the existing object is detached and deleted, and the new
				// instance is filled below.
				oldRemovedMDFObject.mdfDeleteInContext();
			}
		}

		// XMIID choice when generating: a removed object with the same UUID gives back its XMIID,
		// else an already mapped XMIID is kept, else a new one is generated. The stream XMIID is
		// then mapped to the result.
		if (_isGeneratingNewXMIIDs) {
			/* Reuse the XMIID of a removed object with the same UUID or the already mapped XMIID;
			 * otherwise generate a new one. */
			String newXMIID = null;
			ObjectData removedObjectData = deltaModel.getObjectDataForRemovedObject(gis.getUuid());
			if(removedObjectData!=null) {
				newXMIID = removedObjectData.getXmiid();
			} else  if (!xmiid.equals(gis.getObjectName())) {
				newXMIID = xmiid;
			} else {
				newXMIID =  addedMDFObject.mdfGenXmiId();
			}
			_bmwXMIID2NewXMIID.put(gis.getObjectName(), newXMIID);
			xmiid = newXMIID;
		} 

		((InternalMDFObject) addedMDFObject).mdfInternalSetXmiId(xmiid);

		addedMDFObject.mdfSetUUID(uuid);
		
		int statusFlag = gis.getObjectStatusFlags();
		// Flags come from the stream, except bits in the environment's ignore mask; see
		// setObjectFlags.
		setObjectFlags(addedMDFObject, statusFlag);
		if (SET_RECREATION_FLAG && environment._revertWithRecreatedLocally) {
			((GMDObject)addedMDFObject).setRecreatedLocallyStatus(true);
		}

		// For a new object the old attributes are empty, so every new attribute that passes the
		// filters is applied and none is reset.
		if (gis.areAttributesFollowed()) {
			Set<BinaryDeltaAttribute> newAttributes = readBelongingAttributes(gis, bridge);
			Set<BinaryDeltaAttribute> oldAttributes = Collections.emptySet();

			changedObjectsMerging(addedMDFObject, newAttributes, oldAttributes, bridge);
		}
		
		addArtifactReplacedNew(addedMDFObject);
		_replacedArtifacts.addChangedOrAddedObject(addedMDFObject.getXMIID());
		_replacedArtifacts.addAddedObject(addedMDFObject.getXMIID());

		deltaModel.addToCreatedObjectsCollection(uuid);

		// Checked out in the database but not locally means the object counts as implicitly
		// checked in.
		boolean isCheckedOutInDB = ObjectStatusFlagsUtil.containsFlags(statusFlag, 1024);
		boolean isCheckedOut = ObjectStatusFlagsUtil.containsFlags(statusFlag, 32);
		if (!isCheckedOut && isCheckedOutInDB)
			deltaModel.addToImplicitCheckedInObjects(uuid);

		return true;
	}

	/**
	 * Keeps the object's own bits inside the ignore mask and takes all other bits from the stream.
	 * Example: mask 0101, current 0100 and stream 0011 give 0100 | 0010 = 0110.
	 */
	private void setObjectFlags(MDFObject mdfObject, int flags) {
		int objectFlagsToIgnore = _revertEnvironment._objectFlagsToIgnore;
		int oldFlagsToKeep = ((GMDObject)mdfObject).getObjectStatusFlags() & objectFlagsToIgnore;
		int newFlagsToSet = flags & ~objectFlagsToIgnore;
		((GMDObject)mdfObject).setObjectStatusFlags(oldFlagsToKeep | newFlagsToSet);
	}
	
	/**
	 * Looks only at loaded objects, so nothing is fetched by dynamic load. The fallback to the old
	 * UUID applies only when both the old and the new UUID are non-root.
	 */
	private static MDFObject getArtifactByUuidResolvingDependentArtifacts(MDFOutermostPackage outermost, 
			String uuid, MDFDeltamodel delta) {
		MDFObject obj = ((IInternalMDFOutermostPackage)outermost).getLoadedUUID2MDFObject().get(uuid);
		if(obj!=null)
			return obj;
		
		// find obj by using the old uuid to transfer dep. artifacts correctly
		String oldUuid = delta.getChangedUUIDMapNewToOld().get(uuid);
		if(oldUuid!=null && !ComposedUUIDParser.extractIsRoot(oldUuid) && !ComposedUUIDParser.extractIsRoot(uuid))
			obj = ((IInternalMDFOutermostPackage)outermost).getLoadedUUID2MDFObject().get(oldUuid);

		return obj;
	}
	
	/**
	 * Clears the changed flag and sets newest-revision, DB-checkout and checkout status from the
	 * given bits; other flags stay as they are.
	 */
	private static void resetStatusFlagsForUndo(MDFObject obj, int flags) {
		((GMDObject)obj).setChanged(false);
		((GMDObject)obj).setNewestRevisionStatus(ObjectStatusFlagsUtil.containsFlags(flags, 64));
		((GMDObject)obj).setDBCheckoutStatus(ObjectStatusFlagsUtil.containsFlags(flags, 1024));
		((GMDObject)obj).setCheckoutStatus(ObjectStatusFlagsUtil.containsFlags(flags, 32));
	}

	/**
	 * Detaching first means a child moved between containers is already free before its new
	 * container adds it in the second pass.
	 */
	private void mergeRelations(IBinaryReader binaryReader, RevertEnvironment environment,
			IInternalMDFOutermostPackage mdfOutermost, MDFDeltamodel deltaModel) {
		/* The first run through the binary delta detaches moved artifacts from their current parents,
		 * the second run merges the composite and non-composite relations. */
		ForwardRelationsIterator forwardRelationsIterator = new ForwardRelationsIterator(binaryReader, mdfOutermost.getBridge());
		while (forwardRelationsIterator.hasNext()) {
			ForwardRelationsOfOneSourceObject classifiedRelations = forwardRelationsIterator.next();
			clearParentsOfMovedArtifacts(mdfOutermost, classifiedRelations);
		}

		// A second iterator over the same reader drives the merge pass: per source object,
		// composite relations, then non-composite ones, then removal of relations absent from the
		// stream.
		forwardRelationsIterator = new ForwardRelationsIterator(binaryReader, mdfOutermost.getBridge());
		while (forwardRelationsIterator.hasNext()) {
			ForwardRelationsOfOneSourceObject classifiedRelations = forwardRelationsIterator.next();
			mergeCompositeRelations(classifiedRelations, environment, mdfOutermost, deltaModel);
			mergeNonCompositeRelations(classifiedRelations, environment, mdfOutermost);
			deleteNonExistingRelations(classifiedRelations, mdfOutermost.getBridge());
		}
	}

	/**
	 * Calls clearParentOfMovedArtifact for every composite target of the source, multi-valued and
	 * single; a missing source is passed on as null.
	 */
	private void clearParentsOfMovedArtifacts(IInternalMDFOutermostPackage mdfOutermost,
			ForwardRelationsOfOneSourceObject classifiedRelations) {
		String srcXmiId = classifiedRelations._srcObjectName;
		MDFObject srcArtifact = mdfOutermost.getElementByXmiId(srcXmiId);

		Map<String, List<Pair<String, String>>> compositeTargetObjects = classifiedRelations._relNameToCompositeTargetObjects;

		for (Map.Entry<String, List<Pair<String, String>>> composite : compositeTargetObjects.entrySet()) {
			List<Pair<String, String>> value = composite.getValue();
			for (Pair<String, String> pair : value) {
				clearParentOfMovedArtifact(mdfOutermost, srcArtifact, pair);
			}
		}

		Map<String, Pair<String, String>> singleTargetObject = classifiedRelations._compositeRelNameToSingleTargetObject;
		for (Map.Entry<String, Pair<String, String>> composite : singleTargetObject.entrySet()) {
			Pair<String, String> pair = composite.getValue();
			clearParentOfMovedArtifact(mdfOutermost, srcArtifact, pair);
		}
	}

	/**
	 * If a loaded target currently sits in another container, records the lost link and clears the
	 * child-side reference, so the composite relation can be rebuilt under the source. An ignored
	 * relation in either direction stops this.
	 */
	private void clearParentOfMovedArtifact(IInternalMDFOutermostPackage mdfOutermost, MDFObject srcArtifact, Pair<String, String> pair) {
		String dstXmiId = pair.getValue1();
		MDFObject dstArtifact = mdfOutermost.getElementByXmiId(dstXmiId);
		if (dstArtifact == null) {
			return;
		}
		
		IMDFModelBridge<Object, Object, Object> bridge = mdfOutermost.getBridge();			
		
		// A target with no container, or one already under this source, needs no detaching.
		if (dstArtifact.refImmediateComposite() != null 	
				&& dstArtifact.refImmediateComposite() != srcArtifact) {
			String compositeAttribute = dstArtifact.mdfGetImmediateCompositeAttribute();
			String oppositeRelationName = bridge.getMetamodelDependantStorage().getOppositeRelationName(dstArtifact.refImmediateComposite(), compositeAttribute);
			String shortOppositeRelationName = bridge.extractMethodName(oppositeRelationName);
			if(srcArtifact!=null
					&& isRelationToBeIgnored(dstXmiId, srcArtifact.getXMIID(), shortOppositeRelationName)){
				return;
			}
			if(srcArtifact!=null
					&& isRelationToBeIgnored(srcArtifact.getXMIID(), dstXmiId, compositeAttribute)){
				return;
			}
			// Recorded before the reference is cleared, while the old value is still readable.
			addLostRelation(dstArtifact, shortOppositeRelationName); 
			dstArtifact.mdfSetValue(shortOppositeRelationName, null);
		}
	}
	
	/**
	 * Source objects that are not loaded are skipped with a trace message.
	 */
	private void deleteNonExistingRelations(
			ForwardRelationsOfOneSourceObject forwardRelations,
			IMDFModelBridge<?, ?, ?> bridge) {

		String srcObjectId = forwardRelations._srcObjectName;
		MDFObject sourceObject = bridge.getGenericExtend().getElementByXmiId(srcObjectId);
		if (sourceObject == null) {
			Log.trace("source-object {0} does not exist. Skipping...",
					srcObjectId);
			return;
		}
		removeDeletedRelations(sourceObject, forwardRelations);
	}
	
	/**
	 * The delay map is created for each source object, so deferred ordered relations are resolved
	 * before the next source is read.
	 */
	private void mergeNonCompositeRelations(ForwardRelationsOfOneSourceObject forwardRelations, RevertEnvironment environment, IInternalMDFOutermostPackage mdfOutermost) {
		Map<String /** source-object **/, Map<String /** relation-name **/, Map<String /** artifact xmi to update **/, String /** UUID of artifact taht needs update **/ >>> delayedNToNOrderedRelations = new HashMap<String, Map<String,Map<String, String>>>();
		handleRelationsofObject(environment, delayedNToNOrderedRelations, forwardRelations, mdfOutermost, false);
		handleIgnoredRelations(environment, mdfOutermost,	delayedNToNOrderedRelations);
	}

	/**
	 * Fills relations deferred because the opposite end is ordered. The outer key is the source
	 * XMIID, then the relation name, then target XMIID to UUID. Loaded targets get the link from
	 * their own ordered end through the opposite relation, unless the source already contains
	 * them; unloaded targets are filled from the source, so a proxy may be used.
	 */
	private void handleIgnoredRelations(RevertEnvironment environment, IInternalMDFOutermostPackage mdfOutermost,
			Map<String, Map<String, Map<String, String>>> ignoredNToNOrderedRelationsCache) {
		for (Entry<String, Map<String, Map<String, String>>> entry : ignoredNToNOrderedRelationsCache.entrySet()) {
			String sourceXmi = entry.getKey();
			MDFObject sourceObject = mdfOutermost.getElementByXmiId(sourceXmi);
			for (Entry<String, Map<String, String>> relationToTarget : entry.getValue().entrySet()) {
				for (Entry<String, String> xmiToUUID : relationToTarget.getValue().entrySet()) {
					String uuid = xmiToUUID.getValue();
					// Entries without a UUID are skipped.
					if (uuid == null) {
						continue;
					}
					// A missing target is filled from the source side with the relation name as
					// stored.
					MDFObject targetObject = mdfOutermost.getElementByXmiId(xmiToUUID.getKey());
					if (targetObject == null) {
						fillRelation(environment, relationToTarget.getKey(), false, sourceXmi, xmiToUUID.getKey(),
								xmiToUUID.getValue(), sourceObject, Collections.emptyMap());
						continue;
					}
					if (!containsArtifact(sourceObject, relationToTarget.getKey(), targetObject)) {
						String oppositeRelationName = getOppositeRelationName(sourceObject, relationToTarget.getKey());
						fillRelation(environment, oppositeRelationName, false, xmiToUUID.getKey(), sourceXmi, sourceObject.getUUID(),
								targetObject, Collections.emptyMap());
					}
				}
			}
		}
	}
	
	/**
	 * Collections test membership; a single value must be the same instance.
	 */
	private static boolean containsArtifact(MDFObject source, String relationName, MDFObject targetCandidate) {
		Object value = source.mdfGetValue(relationName);
		if (value instanceof Collection) {
			return ((Collection<?>) value).contains(targetCandidate);
		} else if (value != null && value == targetCandidate) {
			return true;
		}
		return false;
	}
	
	/**
	 * Restores single, unordered and ordered non-composite relations of one source;
	 * disableCheckForOrderedRelations is passed on to skip the deferral for ordered opposite ends.
	 */
	private void handleRelationsofObject(
			RevertEnvironment environment,
			Map<String /** source-object **/, Map<String /** relation-name **/, Map<String /** artifact xmi to update **/, String /** UUID of artifact taht needs update **/ >>> delayedNToNOrderedRelations,
			ForwardRelationsOfOneSourceObject forwardRelations,
			IInternalMDFOutermostPackage mdfOutermost,
			boolean disableCheckForOrderedRelations) {
		
		String srcObjectId = forwardRelations._srcObjectName;
		MDFObject sourceObject = mdfOutermost.getElementByXmiId(srcObjectId);
		if(sourceObject == null) {
			Log.errorMessage("Object {0} doen not exist in the GUI-cache. Unable to restore associations.", srcObjectId);
			return;
		}
		
		// Both parts of the type-UUID/new-parent pair go through findCorrectMIIDIfChanged before
		// use.
		String typeuuidOfRootSrcObject = environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent==null?null:findCorrectMIIDIfChanged(environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent.getValue1());
		String xmiIdOfNewParent = environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent==null?null:findCorrectMIIDIfChanged(environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent.getValue2());
		
		establishNonCompositeSingleRelation(environment, typeuuidOfRootSrcObject, xmiIdOfNewParent, forwardRelations, sourceObject, mdfOutermost);
		establishNonCompositeRelations(environment, forwardRelations.getRelNameToNonCompositeUnOrderedTargetObjects(), sourceObject, delayedNToNOrderedRelations, disableCheckForOrderedRelations);
		establishNonCompositeRelations(environment, forwardRelations.getRelNameToNonCompositeOrderedTargetObjects(), sourceObject, delayedNToNOrderedRelations, disableCheckForOrderedRelations);
	}
	
	/**
	 * Fills each single-valued non-composite relation. If the source's object UUID equals the
	 * configured type UUID and the opposite end is composite, the link goes to the configured new
	 * parent instead, under the name of the first possible child-to-parent end and without a
	 * target UUID.
	 */
	private void establishNonCompositeSingleRelation(
			RevertEnvironment environment,
			String typeuuidOfRootSrcObject,
			String xmiIdOfNewParent,
			ForwardRelationsOfOneSourceObject forwardRelations,
			MDFObject sourceObject, MDFOutermostPackage mdfOutermost) {
		for(Entry<String, Pair<String, String>> nonCompositeRelEntry: forwardRelations.getNonCompositeRelNameToSingleTargetObject().entrySet()) {
			String relationName = nonCompositeRelEntry.getKey();
			Pair<String, String> xmiAndUUIDPair = nonCompositeRelEntry.getValue();
			String xmiIdOfRefObj = xmiAndUUIDPair.getValue1();
			String relationTargetObjectUUID = xmiAndUUIDPair.getValue2();
			
			String xmiIdOfTargetObj = xmiIdOfRefObj;
			String uuidOfTargetObj = relationTargetObjectUUID;
			String possibleRelationName = relationName;
			
			//If this is a child object, i.e. Package, class etc and now its new parent is created then the relation should be updated 
			boolean needResetParent = typeuuidOfRootSrcObject!=null && typeuuidOfRootSrcObject.equals(ComposedUUIDParser.parseComposedUUID(sourceObject.getUUID()).getObjectUUID())
					&& isOppositeComposite(mdfOutermost.getBridge(), sourceObject, relationName);
			
			if(needResetParent) {
				xmiIdOfTargetObj = xmiIdOfNewParent;
				uuidOfTargetObj = null;
				MDFObject targetParentObject = mdfOutermost.getElementByXmiId(xmiIdOfTargetObj);
				// The redirect uses the first composite reference that fits the child and the new
				// parent.
				AssociationEnd associationEnd = findPossibleChildToParentAssociationEnd(sourceObject, targetParentObject);
				possibleRelationName = associationEnd.getName();
			}
			
			fillRelation(environment, possibleRelationName, false, sourceObject.getXMIID(),
					xmiIdOfTargetObj, uuidOfTargetObj, sourceObject, new HashMap<>(0));
		}
	}

	/**
	 * A relation whose source end is multiple and whose opposite end is ordered only enters the
	 * delay map, so handleIgnoredRelations links it from the ordered end; all others are merged
	 * now.
	 */
	private void establishNonCompositeRelations(
			RevertEnvironment environment,
			Map<String /** relation-name **/, List<Pair<String /** xmi of referenced object **/, String /** UUID of referenced object **/>>> relNameToRelatedObjects,
			MDFObject sourceObject, 
			Map<String /** source-object **/, Map<String /** relation-name **/, Map<String /** artifact xmi to update **/, String /** UUID of artifact taht needs update **/ >>> delayedNToNOrderedRelations,
			boolean disableCheckForOdered) {
		for(Entry<String, List<Pair<String, String>>> nonCompositeRelEntry: relNameToRelatedObjects.entrySet()) {
			String relationName = nonCompositeRelEntry.getKey();
			if(!disableCheckForOdered && isToSourceMultipleOrdered(sourceObject, relationName)) {
				//if the relation is ordered then the target will set the source
				List<Pair<String, String>> xmiAndUUIDPairs = nonCompositeRelEntry.getValue();
				for(Pair<String, String> pair: xmiAndUUIDPairs) {
					updateCache(delayedNToNOrderedRelations, sourceObject.getXMIID(), pair.getValue1(), pair.getValue2(), relationName, false);
				}
				continue;
			}

			establishNonCompositeUnorderedRelation(environment, sourceObject, delayedNToNOrderedRelations, disableCheckForOdered, nonCompositeRelEntry, relationName);

		}
	}


	/**
	 * Merges one multi-valued relation against the stream list. COMPLETE records removed targets
	 * as lost, clears the collection, falls through to ADD_ONLY and adds the whole stream list.
	 * MERGE also deletes; SKIP returns. Preserved targets taken away by the clear are filled in
	 * again at the end.
	 */
	private void establishNonCompositeUnorderedRelation(RevertEnvironment environment, MDFObject sourceObject,
			Map<String, Map<String, Map<String, String>>> delayedNToNOrderedRelations, boolean disableCheckForOdered,
			Entry<String, List<Pair<String, String>>> nonCompositeRelEntry, String relationName) throws AssertionError {
		List<Pair<String, String>> xmiAndUUIDPairs = nonCompositeRelEntry.getValue();

		// The relation value is cast to a collection and changed in place.
		Collection<?> targetArtifacts = (Collection<?>) sourceObject.mdfGetValue(relationName);

		String srcObjectId = sourceObject.getXMIID();
		// Computed before any change, so the stored positions refer to the collection as it was.
		Map<MDFObject, Integer> targetArtifactsToPreserve = collectTargetArtifactsToPreserve(srcObjectId, relationName, targetArtifacts);
		List<Pair<String, String>> relationsToAdd = new ArrayList<>();
		Collection<String> relationsToDelete = new HashSet<>();

		RelationMergeMode mergeMode = getMergeMode(sourceObject, relationName, xmiAndUUIDPairs, targetArtifacts,
				relationsToAdd, relationsToDelete);

		// COMPLETE has no break, so it continues into ADD_ONLY after relationsToAdd is replaced
		// with the full stream list.
		switch (mergeMode) {
		case COMPLETE:
			// Add all objects from GUI into server objects.
			addLostRelation(sourceObject, relationName, getAllLostRelationTargets(targetArtifacts, targetArtifactsToPreserve.keySet()));			
			// The clear removes preserved targets too; they are restored after the adds.
			targetArtifacts.clear();
			relationsToAdd = xmiAndUUIDPairs;
		case ADD_ONLY:
			// we need to only Add new relations, current in GUI, to current cache
			// in server objects
			break;
		case MERGE:
			// We need to add / remove
			break;
		case SKIP:
			// nothing to add/delete and no need to restore objects
			return;
		default:
			throw new AssertionError();
		}

		handleRelationsToDelete(sourceObject.mdfGetOutermostPackage(), targetArtifacts, relationsToDelete);
		handleRelationsToAdd(environment, sourceObject, delayedNToNOrderedRelations, disableCheckForOdered,
				relationName, targetArtifactsToPreserve, relationsToAdd);

		// Check whether all previously lost references have been restored/exist. Some could have not be restored due to locks and yet not be in the
		// relations to be added, because those are not taken into account (filtered out).
		// Just in case they might have been changed on the server in parallel, there is no harm in checking whether they still have to be restored/exist.
		if (targetArtifactsToPreserve.size() > 0 && mergeMode == RelationMergeMode.COMPLETE) {
			// fillRelation removes every target it links from targetArtifactsToPreserve, so only
			// preserved targets absent from the stream are added again here, with relation
			// ignoring switched off.
			for (MDFObject artifact : targetArtifactsToPreserve.keySet()) {
				fillRelation(environment, relationName, false, srcObjectId,
						artifact.getXMIID(), artifact.getUUID(), sourceObject, new HashMap<>(), false);
			}
			return;
		}
	}

	/**
	 * Adds each stream pair, except targets that the current user has locked or shared-locked when
	 * locked objects are merged. For many-to-many ordered relations the opposite end is also noted
	 * in the delay map.
	 */
	private void handleRelationsToAdd(RevertEnvironment environment, MDFObject sourceObject,
			Map<String, Map<String, Map<String, String>>> delayedNToNOrderedRelations, boolean disableCheckForOdered,
			String relationName, Map<MDFObject, Integer> targetArtifactsToPreserve,
			List<Pair<String, String>> relationsToAdd) {
		String srcObjectId = sourceObject.getXMIID();
		MDFOutermostPackage mdfOutermost = sourceObject.mdfGetOutermostPackage();
		for (Pair<String, String> pair : relationsToAdd) {
			String xmiIdOfRefObj = pair.getValue1();
			String relationTargetObjectUUID = pair.getValue2();

			String xmiIdOfTargetObj = xmiIdOfRefObj;
			String uuidOfTargetObj = relationTargetObjectUUID;

			if (!disableCheckForOdered && isToTargetMultipeOrdered(sourceObject, relationName)) {
				// if the relation is ordered then the target will set the
				// source for us.
				String oppositeRoleName = getOppositeRelationName(sourceObject, relationName);
				// With calledFromOrderedEndPoint true, updateCache only touches entries that
				// already exist for this target and opposite role.
				updateCache(delayedNToNOrderedRelations, xmiIdOfTargetObj, sourceObject.getXMIID(), sourceObject.getUUID(), oppositeRoleName, true);
			}

			
			MDFObject targetArtifact = mdfOutermost.getElementByXmiId(xmiIdOfTargetObj);
			if (_mergeObjectWhenLockedByUser && targetArtifact != null
					&& (isLockedByCurrentUser(targetArtifact) || isSharedLockedByCurrentUser(targetArtifact)))
				continue;// we need to exclude the object from addition

			fillRelation(environment, relationName, false, srcObjectId, xmiIdOfTargetObj, uuidOfTargetObj, sourceObject,
					targetArtifactsToPreserve);
		}
	}

	/**
	 * XMIIDs are resolved against loaded elements before removal from the collection.
	 */
	private static void handleRelationsToDelete(MDFOutermostPackage mdfOutermost, Collection<?> targetArtifacts, Collection<String> relationsToDelete) {
		for (String xmiId : relationsToDelete) {
			MDFObject elementByXmiId = mdfOutermost.getElementByXmiId(xmiId);
			targetArtifacts.remove(elementByXmiId);
		}
	}

	/**
	 * Relations with relevant order are compared by position, all others as sets. The chosen
	 * helper also fills relationsToAdd and, for unordered relations, relationsToDelete.
	 */
	private RelationMergeMode getMergeMode(MDFObject sourceObject, String relationName,
			List<Pair<String, String>> xmiAndUUIDPairs, Collection<?> targetArtifacts,
			List<Pair<String, String>> relationsToAdd, Collection<String> relationsToDelete) {
		boolean ordered = sourceObject.mdfGetClass().mdfGetRelationInfo(relationName).isRelationOrderedAndIsOrderRelevant();
		RelationMergeMode mergeMode;
		if (ordered) {
			mergeMode = checkForOrderedRelationMerge(
					targetArtifacts, xmiAndUUIDPairs, relationsToAdd);
		}else {
			mergeMode = checkForUnorderedRelationMerge(
					targetArtifacts, xmiAndUUIDPairs, relationsToAdd, relationsToDelete);
		}
		return mergeMode;
	}
	
	/**
	 * Records every non-composite relation of an object about to be deleted, keyed by a new
	 * DeletedMDFObjectProxy built from the object and its name.
	 */
	private void addLostRelations(MDFObject objectToDelete) {
		if (!_saveLostRelation) return;
		for(MDFRelationInfo info : objectToDelete.mdfGetClass().mdfGetRelationInfos()) {
			if(!isRelationFilteredForTrackingOfDeletion(info)) {
				addLostRelation(new DeletedMDFObjectProxy(objectToDelete, objectToDelete.mdfGetName()), info.getName(), objectToDelete.mdfGetValue(info.getName()));
			}
		}
	}
	
	/**
	 * True for relations with a composite end on either side.
	 */
	private static boolean isRelationFilteredForTrackingOfDeletion(MDFRelationInfo info) {
		//Composite relations are handled by itself.
		if(info.isToSourceIsComposite() || info.isToTargetIsComposite()) {
			return true;
		}
		return false;
	}
	
	private void addLostRelation(MDFObject source, String name) {
		if (!_saveLostRelation) return;
		addLostRelation(source, name, source.mdfGetValue(name));
	}
	
	
	/**
	 * Merges targets into _lostRelations[source][name]. A null target or an empty collection adds
	 * nothing, and repeated calls for the same source and name add to one set.
	 */
	private void addLostRelation(Object source, String name, Object target) {
		if(!_saveLostRelation) return;
		Set<Object> valuesToAdd = getValuesAsList(target);
		if(!valuesToAdd.isEmpty()) {
			Map<String, Set<Object>> relationInfos = _lostRelations.get(source);
			if(relationInfos == null) relationInfos = new HashMap<String, Set<Object>>();
			
			Set<Object> value = relationInfos.get(name);
			if (value == null) {
				relationInfos.put(name, valuesToAdd);
				_lostRelations.put(source, relationInfos);
			} else {
				value.addAll(valuesToAdd);
			}
		}
	}


	/**
	 * Returns a new set holding a collection's elements or a single non-null value; null or an
	 * empty collection gives an empty set.
	 */
	private Set<Object> getValuesAsList(Object target) {
		Set<Object> returnSet = new HashSet<Object>();
		if(target instanceof Collection<?>) {
			if(!((Collection<?>)target).isEmpty()) 
				returnSet.addAll((Collection<?>)target);
		} else if(target != null) {
			returnSet.add(target);
		}
		return returnSet;
	}
	
	/**
	 * Returns an empty list while saving is off. Otherwise it returns the distinct targets not in
	 * targetsToPreserve, or all targets when targetsToPreserve is null.
	 */
	private List<Object> getAllLostRelationTargets(Collection<?> targets, Collection<?> targetsToPreserve)
	{
		List<Object> lost = new ArrayList<>();
		
		if (!_saveLostRelation) { 
			return lost;
		}
		
		if (targets != null)
		{
			if (targetsToPreserve != null)
			{
				lost.addAll(targets.stream().distinct().filter(target -> !targetsToPreserve.contains(target)).collect(Collectors.toList()));
			}
			else
			{				
				lost.addAll(targets);
			}
		}
		return lost;
	}
	
	/**
	 * Compares positions pairwise. Example: current [A,B] and stream [A,B,C] give ADD_ONLY with
	 * [C]. Current [A,C] and stream [A,B], or current [A,B,C] and stream [A,B], give COMPLETE with
	 * the whole stream list. Equal lists give SKIP.
	 */
	private RelationMergeMode checkForOrderedRelationMerge(Collection<?> currentCollection, List<Pair<String, String>> newRelatedObjects, List<Pair<String, String>> addOnly) {
		Iterator<?> currentCollectionIter = currentCollection.iterator();
		for (Iterator<Pair<String, String>> newRelatedObjectsIterator = newRelatedObjects.iterator(); newRelatedObjectsIterator.hasNext()
				|| currentCollectionIter.hasNext(); ) {
			
			//both collections are not empty. Check differences in items 
			if(newRelatedObjectsIterator.hasNext() && currentCollectionIter.hasNext()) {
				Pair<String, String> existingPair = newRelatedObjectsIterator.next();
				MDFObject obj = (MDFObject) currentCollectionIter.next();
				if(!existingPair.getValue1().equals(obj.getXMIID())) {
					addOnly.addAll(newRelatedObjects);
					return RelationMergeMode.COMPLETE;
				}
			}
			
			//current collection is shorter than newRelatedObjects, every other objects should be added.
			else if (newRelatedObjectsIterator.hasNext() && !currentCollectionIter.hasNext()) {
				while (newRelatedObjectsIterator.hasNext()) {
					addOnly.add(newRelatedObjectsIterator.next());
				}
				return RelationMergeMode.ADD_ONLY;
			}
			
			//newRelatedObjects is shorter than current collection. So, current collection needs to restored
			else if(!newRelatedObjectsIterator.hasNext() && currentCollectionIter.hasNext()) {
				addOnly.addAll(newRelatedObjects);
				return RelationMergeMode.COMPLETE;
			}
		}
		//both collections hold the same objects in the same order
		return RelationMergeMode.SKIP;
	}

	/**
	 * Set difference by XMIID. Example: current {A,B} and stream [B,C] add C and delete A, giving
	 * MERGE; stream [A,B,C] gives ADD_ONLY; the same set gives SKIP.
	 */
	private RelationMergeMode checkForUnorderedRelationMerge(Collection<?> currentCollection, List<Pair<String, String>> newRelatedObjects, List<Pair<String, String>> addOnly, Collection<String> relationsToDelete) {
		Set<String> xmiidCurrent = new HashSet<>(currentCollection.size());
		RelationMergeMode result = RelationMergeMode.SKIP;
		// copy all xmi id;
		for (Object obj :currentCollection) {
			xmiidCurrent.add(((MDFObject)obj).getXMIID());
		}
		for (Pair<String, String> newRelated : newRelatedObjects) {
			String xmiid = newRelated.getValue1();
			// A stream XMIID listed twice is added again on its second occurrence, because the
			// first one already removed it from the set.
			if (!xmiidCurrent.remove(xmiid)) {
				// not present i.e. needs to be added in current artifacts
				addOnly.add(newRelated);
				result = RelationMergeMode.ADD_ONLY;
			}
		}
		// now the current artifact has all those objects not present in
		// newRelatedObjects. we need to delete them post add
		if (!xmiidCurrent.isEmpty()) {
			relationsToDelete.addAll(xmiidCurrent);
			result = RelationMergeMode.MERGE;
		}
		return result;
	}
	
	/**
	 * Opposite role name taken from the relation info of the source's class.
	 */
	private static String getOppositeRelationName(MDFObject sourceObject, String relationName) {
		return sourceObject.mdfGetClass().mdfGetRelationInfo(relationName).getOppositeRoleName();
	}
	

	/**
	 * Returns the current targets to keep through a rebuild, in encounter order, mapped to their
	 * position in the collection. These are new or current-user-locked objects when locked objects
	 * are merged, and in any case targets of relations marked to be ignored.
	 */
	private Map<MDFObject, Integer> collectTargetArtifactsToPreserve(String sourceXmi, String relation, Collection<?> targetArtifact) {
		Map<MDFObject, Integer> targetArtifactsToPreserve = new LinkedHashMap<MDFObject, Integer>();
		
		int index = 0;
		for(Object object:targetArtifact) {
			MDFObject artifact = (MDFObject) object;
			// The index counts every element, kept or not, so positions match the original
			// collection.
			if((_mergeObjectWhenLockedByUser 
					&& (artifact.refIsNewObject() 
							|| isLockedByCurrentUser(artifact) 
							|| isSharedLockedByCurrentUser(artifact))) 
					|| isRelationToBeIgnored(sourceXmi, artifact.getXMIID(), relation)) {
				//if the object is new or locked by current user then remove it from restoration
				targetArtifactsToPreserve.put(artifact, index);
			}
			index++;
		}
		return targetArtifactsToPreserve;
	}

	/**
	 * Looks up _relationsToBeIgnored by source XMIID, then target XMIID, then relation name; a
	 * missing level at any point means not ignored.
	 */
	private boolean isRelationToBeIgnored(String sourceXmi, String targetXmi, String relationName) {
		Map<String /*xmi*/, Collection<String>> relationsToBeIgnored = _revertEnvironment._relationsToBeIgnored.get(sourceXmi);
		if(relationsToBeIgnored != null && relationsToBeIgnored.containsKey(targetXmi) && relationsToBeIgnored.get(targetXmi).contains(relationName)) {
			return true;
		}
		return false;
	}

	
	/**
	 * Asks the package's model access by XMIID.
	 */
	private static boolean isLockedByCurrentUser(MDFObject artifact) {
		return artifact.mdfGetOutermostPackage().getDB().isLockedByCurrentUser(artifact.getXMIID());
	}

	private static boolean isSharedLockedByCurrentUser(MDFObject artifact) {
		return artifact.mdfGetOutermostPackage().getDB().isLockedByCurrentUser(artifact.getXMIID());
	}
	
	
    /**
     * Maintains the delay map. Called with false, it toggles
     * cache[xmiIdOfTargetObj][relation][xmiIdOfSourceObj], so a second identical call removes the
     * entry. Called with true, it acts only where the outer map and the relation map already
     * exist.
     */
    private void updateCache(Map<String, Map<String, Map<String, String>>> ignoredNToNOrderedRelationsCache,
            String xmiIdOfTargetObj, String xmiIdOfSourceObj, String uuidOfSourceObject, String relationName,
            boolean calledFromOrderedEndPoint) {
        // Nothing is cached when the object named by xmiIdOfTargetObj (ordered-endpoint calls) or
        // by xmiIdOfSourceObj (other calls) is among the changed or added objects.
        if ((calledFromOrderedEndPoint && _replacedArtifacts.containsChangedOrAddedObject(xmiIdOfTargetObj))
                || (!calledFromOrderedEndPoint && _replacedArtifacts.containsChangedOrAddedObject(xmiIdOfSourceObj))) {
            return;
        }
        Map<String, Map<String, String>> targetMap = ignoredNToNOrderedRelationsCache.get(xmiIdOfTargetObj);
        if (targetMap == null) {
            if (calledFromOrderedEndPoint) {
                return;
            }
            targetMap = new HashMap<String, Map<String, String>>();
            ignoredNToNOrderedRelationsCache.put(xmiIdOfTargetObj, targetMap);
        }
        Map<String, String> relationMap = targetMap.get(relationName);
        if (relationMap == null) {
            if (calledFromOrderedEndPoint) {
                return;
            }
            relationMap = new HashMap<String, String>();
            targetMap.put(relationName, relationMap);
        }
        // toggle the entry: a second occurrence cancels the first one
        if (relationMap.containsKey(xmiIdOfSourceObj)) {
            relationMap.remove(xmiIdOfSourceObj);
        } else {
            relationMap.put(xmiIdOfSourceObj, uuidOfSourceObject);
        }
    }

    /**
     * True when both ends are multiple and the relation is ordered with relevant order.
     */
    private static boolean isToTargetMultipeOrdered(MDFObject source, String roleName) {
        MDFRelationInfo relationInfo = source.mdfGetClass().mdfGetRelationInfo(roleName);
        if (relationInfo.isToTargetMultiple() && relationInfo.isToSourceMultiple() && relationInfo.isRelationOrderedAndIsOrderRelevant()) {
            return true;
        }
        return false;
    }

    /**
     * True when the source end is multiple and the opposite end is ordered with relevant order.
     */
    private static boolean isToSourceMultipleOrdered(MDFObject source, String roleName) {
        MDFRelationInfo relationInfo = source.mdfGetClass().mdfGetRelationInfo(roleName);
        if (relationInfo.isToSourceMultiple() && relationInfo.isOppositeRelationOrderedAndIsOrderRelevant()) {
            return true;
        }
        return false;
    }

    /**
     * Asks the bridge with the key ClassName.roleName, built from the MOF class name of the
     * source.
     */
    private static boolean isOppositeComposite(IMDFModelBridge<?, ?, ?> modelBridge, MDFObject source, String roleName) {
        return modelBridge.isOppositeComposite(((MofClass) source.refMetaObject()).getName() + "." + roleName);
    }

    /**
     * Removes a missing state through the package's ignore-check-in result; a null object, another
     * package type or no result means nothing happens.
     */
    private static void removeMissingArtifactState(MDFObject objectWithMissingState, ModifiableState missingState) {
        if (objectWithMissingState == null) {
            return;
        }
        MDFObjectWrapper wrapper = objectWithMissingState.wrap();
        MDFOutermostPackage outermostPackage = objectWithMissingState.mdfGetOutermostPackage();
        if (outermostPackage instanceof IInternalMDFOutermostPackage) {
            IInternalMDFOutermostPackage internalMDFOutermostPackage = (IInternalMDFOutermostPackage) outermostPackage;
            IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = internalMDFOutermostPackage.getIgnoreCheckInStatesAndLocksResult();
            if (ignoreCheckInStatesAndLocksResult != null) {
                ignoreCheckInStatesAndLocksResult.removeMissingArtifactState(wrapper, missingState);
            }
        }
    }

    /**
     * Adds a missing state under the same conditions as removeMissingArtifactState.
     */
    private static void putMissingArtifactState(MDFObject objectWithMissingState, ModifiableState missingState) {
        if (objectWithMissingState == null) {
            return;
        }
        MDFObjectWrapper wrapper = objectWithMissingState.wrap();
        MDFOutermostPackage outermostPackage = objectWithMissingState.mdfGetOutermostPackage();
        if (outermostPackage instanceof IInternalMDFOutermostPackage) {
            IInternalMDFOutermostPackage internalMDFOutermostPackage = (IInternalMDFOutermostPackage) outermostPackage;
            IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = internalMDFOutermostPackage.getIgnoreCheckInStatesAndLocksResult();
            if (ignoreCheckInStatesAndLocksResult != null) {
                ignoreCheckInStatesAndLocksResult.putMissingArtefactState(wrapper, missingState);
            }
        }
    }

    private void addArtifactReplaced(MDFObject artifact) {
        if (artifact == null) {
            return;
        }
        _artifactsReplaced.add(artifact);
    }

    /**
     * Adds the object and its whole subtree, not just the object.
     */
    private void addArtifactReplacedNew(MDFObject artifact) {
        if (artifact == null) {
            return;
        }
        artifact.subtree().forEach(object -> _artifactsReplacedNew.add(object));
    }

    /**
     * Restores composite relations of one source. Multi-valued relations are skipped unless
     * something may have changed; otherwise they are compared and rebuilt, and preserved children
     * are put back. Single-valued ones are replaced when the stream names another target.
     */
    private void mergeCompositeRelations(ForwardRelationsOfOneSourceObject forwardRelations, RevertEnvironment environment,
                                         IInternalMDFOutermostPackage mdfOutermost, MDFDeltamodel deltaModel) {
        MDFObject sourceObject = null;
        String typeuuidOfRootSrcObject = environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent == null ? null : findCorrectMIIDIfChanged(environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent.getValue1());
        String srcObjectId = forwardRelations._srcObjectName;
        sourceObject = mdfOutermost.getElementByXmiId(srcObjectId);

        if (sourceObject == null) {
            Log.errorMessage("Object {0} does not exist in the GUI-cache. Unable to restore composite-children", srcObjectId);
            return; // Relations cannot be merged.
        }
        // A checkout hint on the source gives its container a CHECKED_OUT missing state.
        Set<String> checkOutParentHints = deltaModel.getCheckOutParentHints();
        if (checkOutParentHints.contains(srcObjectId)) {
            MDFObject parent = sourceObject.refImmediateComposite();
            if (parent != null) {
                putMissingArtifactState(parent, ModifiableState.CHECKED_OUT);
            }
        }

        for (Entry<String, List<Pair<String, String>>> compositeRelEntry : forwardRelations.getRelNameToCompositeTargetObjects().entrySet()) {
            String compositeRelationName = compositeRelEntry.getKey();
            List<Pair<String, String>> xmiAndUUIDPairs = compositeRelEntry.getValue();
            // A relation may have changed if merging is forced, the source was added, or a target
            // is changed or added, or not loaded while dynamic load is on or the target is
            // no-read-access. Example: all targets loaded and unchanged leave the relation alone.
            boolean potentialChange = environment._alwaysMergeRelations;
            if (!_replacedArtifacts.containsAddedObject(srcObjectId)) {
                for (Pair<String, String> xmiIdUUIDPair : xmiAndUUIDPairs) {
                    // The condition is the opposite of may-have-changed: the loop continues while
                    // the target is unchanged and either loaded or unreachable by dynamic load.
                    if (!_replacedArtifacts.containsChangedOrAddedObject(xmiIdUUIDPair.getValue1())
                            && ((!_dynamicLoadActive && !_xmiidsOfNoReadAccessObjects.contains(xmiIdUUIDPair.getValue1())) || mdfOutermost.getLoadedXMIID2MDFObject().get(xmiIdUUIDPair.getValue1()) != null)) {
                        continue;
                    }
                    potentialChange = true;
                    break;
                }
            } else {
                potentialChange = true;
            }
            if (!potentialChange) {
                continue;
            }
            Collection<?> currentCollection = (Collection<?>) sourceObject.mdfGetValue(compositeRelationName);
            // Even a possible change is dropped when the current XMIIDs equal the stream's in
            // order, so an identical ordered collection is not touched.
            if (!checkForChangedRelations(currentCollection, xmiAndUUIDPairs)) {
                // not a real change in the related objects. Don't mess with the relation itself, e.g. for ordered relations
                continue;
            }
            Map<MDFObject, Integer> targetArtifactsToPreserve = collectTargetArtifactsToPreserve(srcObjectId, compositeRelationName, currentCollection);
            List<Pair<String, String>> relationsToAdd = new ArrayList<Pair<String, String>>();
            Collection<String> relationsToDelete = new HashSet<String>();
            final boolean isOrdered = sourceObject.mdfGetClass().mdfGetRelationInfo(compositeRelationName).isRelationOrderedAndIsOrderRelevant();
            RelationMergeMode mergeMode;
            if (isOrdered) {
                mergeMode = checkForOrderedRelationMerge(currentCollection, xmiAndUUIDPairs, relationsToAdd);
            } else {
                mergeMode = checkForUnorderedRelationMerge(currentCollection, xmiAndUUIDPairs, relationsToAdd, relationsToDelete);
            }
            switch (mergeMode) {
            case COMPLETE:
                // COMPLETE clears the collection and adds the full stream list; preserved children
                // are put back afterwards.
                currentCollection.clear();
                relationsToAdd = xmiAndUUIDPairs;
                break;
            case MERGE:
                // no need to clear
                break;
            case ADD_ONLY:
                // no need to clear, only the relations collected in relationsToAdd are created
                break;
                // unchanged, all necessary relations are available
            case SKIP:
                continue;
            default:
                throw new AssertionError();
            }
            for (String xmiId : relationsToDelete) {
                MDFObject elementByXmiId = mdfOutermost.getElementByXmiId(xmiId);
                currentCollection.remove(elementByXmiId);
            }
            for (Pair<String, String> pair : relationsToAdd) {
                establishCompositeRelation(environment, sourceObject, typeuuidOfRootSrcObject, srcObjectId, compositeRelationName, pair, targetArtifactsToPreserve,
                        mdfOutermost);
            }
            // Sorted by original index, ascending, so inserting at each index restores the
            // relative order. Example: B preserved at index 1 and list [A,C] after the adds give
            // [A,B,C]; an index past the end appends.
            List<Entry<MDFObject, Integer>> orderedTargetArtifactsToPreserve = getOrderedArtifactsToPreserve(targetArtifactsToPreserve);
            if (mergeMode == RelationMergeMode.COMPLETE) {
                // re-add the targets
                for (Entry<MDFObject, Integer> artifactToPreserveEntry : orderedTargetArtifactsToPreserve) {
                    MDFObject artifactToPreserve = artifactToPreserveEntry.getKey();
                    if (_logRevert) {
                        Log.printInfoText("Composite relation ''{0}'' from container {1} to object {2} restored", compositeRelationName,
                                getLogOutput(sourceObject), getLogOutput(artifactToPreserve));
                    }
                    @SuppressWarnings("unchecked")
                    List<MDFObject> targetList = (List<MDFObject>) sourceObject.refGetValue(compositeRelationName);
                    // The index is used only for ordered relations; unordered ones always append.
                    int index = artifactToPreserveEntry.getValue();
                    if (isOrdered && index < targetList.size()) {
                        targetList.add(index, artifactToPreserve);
                    } else {
                        targetList.add(artifactToPreserve);
                    }
                }
            }
        }
        // Single composite: nothing happens when the stream names the current target.
        for (Entry<String, Pair<String, String>> compositeRelEntry : forwardRelations.getCompositeRelNameToSingleTargetObject().entrySet()) {
            String compositeRelationName = compositeRelEntry.getKey();
            Pair<String, String> xmiAndUUIDPair = compositeRelEntry.getValue();
            MDFObject targetArtifact = (MDFObject) sourceObject.mdfGetValue(compositeRelationName);
            if (targetArtifact != null && xmiAndUUIDPair.getValue1().equals(targetArtifact.getXMIID())) {
                continue;
            }
            try {
                // With locked objects merged, a new or locked current target blocks the
                // replacement; otherwise the current one is recorded as lost and unset before the
                // new link is made.
                if (_mergeObjectWhenLockedByUser && targetArtifact != null) {
                    // remove locked relation if different relation exists
                    if (targetArtifact.refIsNewObject()) {
                        continue;
                    }
                    if (isLockedByCurrentUser(targetArtifact)) {
                        continue;
                    }
                    if (isSharedLockedByCurrentUser(targetArtifact)) {
                        continue;
                    }
                    if (_logRevert) {
                        Log.printInfoText("Composite relation ''{0}'' from container {1} to object {2} (temporarily) removed", compositeRelationName,
                                 getLogOutput(sourceObject), getLogOutput(targetArtifact));
                    }
                    addLostRelation(sourceObject, compositeRelationName);
                    sourceObject.mdfSetValue(compositeRelationName, null);
                }
                establishCompositeRelation(environment, sourceObject, typeuuidOfRootSrcObject, srcObjectId, compositeRelationName, xmiAndUUIDPair, new HashMap<MDFObject, Integer>(0),
                        mdfOutermost);
            } catch (IllegalArgumentException e) {
                // A relation the target's class cannot take is logged and skipped, and the merge
                // goes on.
                Log.printInfoText("Relation of type {0} cannot be handled by artifact of class {1}.", compositeRelationName,
                        targetArtifact != null ? targetArtifact.mdfGetClass() : "NULL");
            }
        }
    }

    /**
     * Copies the entries and sorts the copy by stored index; the map itself is left as it is.
     */
    private static List<Entry<MDFObject, Integer>> getOrderedArtifactsToPreserve(Map<MDFObject, Integer> targetArtifactsToPreserve) {
        List<Entry<MDFObject, Integer>> orderedTargetArtifactsToPreserve = new ArrayList<Entry<MDFObject, Integer>>();
        orderedTargetArtifactsToPreserve.addAll(targetArtifactsToPreserve.entrySet());
        Collections.sort(orderedTargetArtifactsToPreserve, (o1, o2) ->
            o1.getValue().compareTo(o2.getValue())
        );
        return orderedTargetArtifactsToPreserve;
    }

    /**
     * Returns false only when the current entries that are RefObjects match the stream XMIIDs one
     * for one, in order; a null collection counts as changed. Example: current [A, x], where x is
     * not a RefObject, and stream [A] count as unchanged.
     */
    private static boolean checkForChangedRelations(Collection<?> c, List<Pair<String, String>> xmiAndUUIDPairs) {
        if (c == null) {
            return true;
        }
        List<String> currentRelationTargets = new ArrayList<String>();
        for (Object relationTarget : c) {
            if (relationTarget instanceof RefObject) {
                currentRelationTargets.add(((RefObject) relationTarget).getXMIID());
            }
        }
        if (currentRelationTargets.size() == xmiAndUUIDPairs.size()) {
            boolean foundChange = false;
            int position = 0;
            for (Pair<String, String> target : xmiAndUUIDPairs) {
                if (!currentRelationTargets.get(position).equals(target.getValue1())) {
                    foundChange = true;
                    break;
                }
                position++;
            }
            if (!foundChange) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Links one composite target. The target comes from the loaded objects or the missing-endpoint
     * UUID map. Ignored or locally removed relations stop here, and a loaded target is first taken
     * out of any other container. The relation is filled only when no type-UUID redirect is
     * configured.
     */
    private void establishCompositeRelation(RevertEnvironment environment, MDFObject sourceObject, String typeuuidOfRootSrcObject, String srcObjectId,
            String compositeRelationName, Pair<String, String> pair, Map<MDFObject, Integer> targetArtifactsToPreserve, IInternalMDFOutermostPackage mdfOutermost) {
        String xmiIdOfRefObj = pair.getValue1();

        MDFObject mdfObjTo = (MDFObject) mdfOutermost.getLoadedXMIID2MDFObject().get(xmiIdOfRefObj);
        if (mdfObjTo == null) {
            // The UUID map is tried only for targets that are not loaded.
            String mappedUUID = environment._missingXmiToExistingUUIDMap.get(xmiIdOfRefObj);
            if (mappedUUID != null) {
                mdfObjTo = mdfOutermost.getElementByUUID(mappedUUID);
            }
        }
        if (isRelationToBeIgnored(srcObjectId, xmiIdOfRefObj, compositeRelationName)) {
            return;
        }
        // A relation the user removed locally is not restored.
        if (isRelationLocallyRemoved(mdfOutermost, srcObjectId, xmiIdOfRefObj, compositeRelationName)) {
            // is locally removed
            return;
        }

        if (mdfObjTo != null) {
            // Detaching happens before filling, so the target never sits in two containers.
            removeFromOriginalParent(srcObjectId, mdfObjTo);
        }

        String relationTargetObjectUUID = pair.getValue2();

        if (typeuuidOfRootSrcObject == null) {
            fillRelation(environment, compositeRelationName, true, srcObjectId, xmiIdOfRefObj, relationTargetObjectUUID, sourceObject,
                    targetArtifactsToPreserve);
        }
    }

    /**
     * Removes the object from its current container when that container is not the new one. A
     * collection-valued container end drops it; a single one is recorded as lost and unset. A
     * collection that does not list the object only produces a warning.
     */
    private void removeFromOriginalParent(String newParentXmiId, MDFObject mdfObjTo) {
        MDFObject originalParent = mdfObjTo.refImmediateComposite();
        if (currentParentDiffers(newParentXmiId, originalParent)) {
            // The container-side role is the opposite role of the object's composite relation.
            final String parentRelation = mdfObjTo.mdfGetImmediateCompositeRelationInfo().getOppositeRoleName();
            Object value = originalParent.mdfGetValue(parentRelation);
            if (value instanceof Collection<?>) {
                Collection<?> collection = (Collection<?>) value;
                if (collection.contains(mdfObjTo)) {
                    if (_logRevert) {
                        Log.printInfoText("Composite relation ''{0}'' from former container {1} to object {2} removed", parentRelation,
                                getLogOutput(originalParent), getLogOutput(mdfObjTo));
                    }
                    collection.remove(mdfObjTo);
                } else {
                    Log.warning("Composite relation ''{0}'' from object {2} to container {1} exists, but the container doesn''t know this child", parentRelation,
                            getLogOutput(originalParent), getLogOutput(mdfObjTo));
                }
            } else if (value != null) {
                if (_logRevert) {
                    Log.printInfoText("Composite relation ''{0}'' from former container {1} to object {2} removed", parentRelation,
                            getLogOutput(originalParent), getLogOutput(mdfObjTo));
                }
                addLostRelation(originalParent, parentRelation);
                originalParent.mdfSetValue(parentRelation, null);
            }
        }
    }

    /**
     * True only for a non-null container whose XMIID differs from the given one.
     */
    private static boolean currentParentDiffers(String srcObjectId, MDFObject originalParent) {
        if (originalParent == null || originalParent.getXMIID().equals(srcObjectId)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads variant records while the marker is -10; each name goes to the package's branch map
     * and to the delta model.
     */
    private static void mergeVariants(IBinaryReader reader, IMDFModelBridge<?, ?, ?> mdfModelBridge, MDFDeltamodel deltaModel) throws IOException {
        MDFOutermostPackage outermostPackage = mdfModelBridge.getGenericExtend();
        while (reader.readNextVariant() == -10) {
            String uuid = reader.getVariantUUID();
            String name = reader.getVariantName();
            outermostPackage.addBranchUuid2Name(uuid, name);
            deltaModel.addToChangedVariants(uuid, name);
        }
    }

    /**
     * Context-mapping records carry marker -21; each replacement is registered in the package and
     * recorded in the delta model.
     */
    private static void mergeContextMappings(IBinaryReader reader, IMDFModelBridge<?, ?, ?> mdfModelBridge, MDFDeltamodel deltaModel) throws IOException {
        MDFOutermostPackage outermostPackage = mdfModelBridge.getGenericExtend();
        while (reader.readNextContextMapping() == -21) {
            String originalContextUUID = reader.getOriginalContextUUID();
            String replacementContextUUID = reader.getReplacementContextUUID();
            outermostPackage.addContextUUIDReplacementFor(originalContextUUID, replacementContextUUID);
            deltaModel.addToContextUUIDToReplacements(originalContextUUID, replacementContextUUID);
        }
    }

    /**
     * Implicit check-in records carry marker -23. Loaded objects lose their checkout status, and
     * every UUID is recorded even when its object is not loaded.
     */
    private static void handleImplicitCheckedInObjects(IBinaryReader reader, MDFDeltamodel deltaModel, IMDFModelBridge<?, ?, ?> mdfModelBridge) throws IOException {
        MDFOutermostPackage genericExtend = mdfModelBridge.getGenericExtend();
        while (reader.readImplicitCheckinBegin() == -23) {
            String implicitCheckin = reader.readNextImplicitCheckin();
            MDFObject elementByUUID = genericExtend.getElementByUUID(implicitCheckin);
            if (elementByUUID != null) {
                GMDObject gmdObject = (GMDObject) elementByUUID;
                gmdObject.setCheckoutStatus(false);
            }
            deltaModel.addToImplicitCheckedInObjects(implicitCheckin);
        }
    }

    /**
     * Checkout hint records carry marker -26; only the delta model stores them.
     */
    private static void handleCheckoutHintsObjects(IBinaryReader reader, MDFDeltamodel deltaModel) throws IOException {
        while (reader.readCheckoutHintsBegin() == -26) {
            String checkoutHint = reader.readNextCheckoutHints();
            deltaModel.addToCheckOutParentHints(checkoutHint);
        }
    }

    /**
     * Two marker checks in fixed order: a -24 section gives its XMIIDs context proxies, then a -25
     * section gives its XMIIDs no-read-access proxies.
     */
    private static void mergeUuidToXmiidPairs(IBinaryReader reader, IMDFModelBridge<?, ?, ?> mdfModelBridge) throws IOException {
        IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) mdfModelBridge.getGenericExtend();
        if (reader.readNextUuidToXmiIdPair() == -24) {
            Collection<UUIDToXMIID> pairCollection = reader.getUuidToXmiidPairList();
            for (Iterator<UUIDToXMIID> iterator = pairCollection.iterator(); iterator.hasNext();) {
                UUIDToXMIID pair = iterator.next();
                outermostPackage.createMDFObjectProxy(pair.getXmiid());
            }
        }
        if (reader.readNextUuidToXmiIdPair() == -25) {
            Collection<UUIDToXMIID> pairCollection = reader.getUuidToXmiidPairList();
            for (Iterator<UUIDToXMIID> iterator = pairCollection.iterator(); iterator.hasNext();) {
                UUIDToXMIID pair = iterator.next();
                outermostPackage.createNoReadAccessProxy(pair.getXmiid());
            }
        }
    }

    /**
     * Returns the other end of the referenced end of the first reference the set yields; null when
     * no composite reference fits.
     */
    private static AssociationEnd findPossibleChildToParentAssociationEnd(MDFObject childObject, MDFObject targetParentObject) {
        Set<Reference> possibleCompositeReferences = MDFObjectUtil.getPossibleCompositeReferences(childObject, targetParentObject);
        if (!possibleCompositeReferences.isEmpty()) {
            // use first found Reference
            Reference reference = possibleCompositeReferences.iterator().next();
            return reference.getReferencedEnd().otherEnd();
        }
        return null;
    }

    /**
     * Mapping order: generated XMIIDs first, then the old-to-new map, else unchanged. Example:
     * with generation on and X mapped to Y, X gives Y; with X only in _currentMapOld2NewXMIID as
     * Z, X gives Z; an unmapped X stays X.
     */
    private String findCorrectMIIDIfChanged(String originalXMIID) {
		String correctXMIID = originalXMIID;
		if (_isGeneratingNewXMIIDs && _bmwXMIID2NewXMIID.containsKey(originalXMIID)) {
			correctXMIID = _bmwXMIID2NewXMIID.get(originalXMIID);
		} else if (_currentMapOld2NewXMIID.containsKey(originalXMIID)) {
			correctXMIID = _currentMapOld2NewXMIID.get(originalXMIID);
		}
		return correctXMIID;
	}

  /**
   * Clears relations of the source whose name has no entry in the stream, except preserved
   * targets, and removes proxies the stream no longer lists. Only names holding a real object in a
   * collection, or any single value, are visited.
   */
  private void removeDeletedRelations(MDFObject p_srcObject,
      ForwardRelationsOfOneSourceObject p_forwardRelations)
  {
    Set<String> existingNonCompositeRelations = new HashSet<>();
    Set<String> collectionReferenceNames = new HashSet<>();
    Map<String, Collection<String>> existingProxies = new HashMap<>();

    // Iterates every reference kind the object has.
    Iterator<MDFInternalReference> references =
        ((InternalMDFObject) p_srcObject)
            .mdfCreateInternalReferenceIterator(MDFReferenceIteratorKind.ALL_ENUM_SET);

    // Collect all relations which are currently existing in the source object
    collectReferencedObjects(references, existingNonCompositeRelations, collectionReferenceNames, existingProxies);

    // For all relations which are currently exist in the source object check whether a reference
    // relation also exists in the reference environment of the deltamodel
    for (String existingRelName : existingNonCompositeRelations)
    {
      boolean remove = true;

      // A name present in the stream keeps its values; only its proxies are pruned below.
      if (!p_forwardRelations._allExistingRelationNames.contains(existingRelName))
      {
        remove = removeRelations(p_srcObject, collectionReferenceNames, existingRelName);
      }

      // remove stays true when the name is in the stream or a single preserved target was kept;
      // after a collection was cleared it is false and proxy pruning is skipped.
      if (remove)
      {
        // Update the proxy lists, remove all proxies, which does not remotely exist.
        Collection<String> proxies = existingProxies.get(existingRelName);
        if (proxies != null)
        {
          Set<String> proxiesToDelete = findProxiesToDelete(proxies, p_forwardRelations, existingRelName);
          if (!proxiesToDelete.isEmpty())
          {
            Object referenceValue = p_srcObject.mdfGetValue(existingRelName);
            // must be an InternalMDFList
            if (referenceValue instanceof InternalMDFList)
            {
              // Proxies are removed through InternalMDFList; other value types keep their proxies.
              proxiesToDelete.forEach(((InternalMDFList)referenceValue)::removeProxy);
            }
          }
        }
      }
    }
  }

  /**
   * Removes the targets of the given relation, except those which are to be preserved.
   *
   * @param p_srcObject source object of the relation
   * @param p_collectionReferenceNames names of the multi-valued relations
   * @param p_existingRelName name of the relation
   * @return {@code true} if the single target of the relation is to be preserved and the relation was left untouched
   */
  private boolean removeRelations(MDFObject p_srcObject, Set<String> p_collectionReferenceNames,
      String p_existingRelName)
  {
    // Collection relations: all current targets are recorded as lost, the collection is cleared
    // and preserved targets are added back through refAddToReference. Single relations: a
    // preserved target leaves the relation untouched.
    Object referenceValue = p_srcObject.mdfGetValue(p_existingRelName);
    if (p_collectionReferenceNames.contains(p_existingRelName))
    {
      @SuppressWarnings("unchecked")
      Collection<?> referenceCollection =
          (Collection<?>) referenceValue;
      Map<MDFObject, Integer> targetArtifactsToPreserve =
          collectTargetArtifactsToPreserve(p_srcObject.getXMIID(), p_existingRelName, referenceCollection);
      // Add the current relation in the list of lost relations.
      // The targets to preserve are added again afterwards.
      addLostRelation(p_srcObject, p_existingRelName, referenceCollection);
      referenceCollection.clear();
      for (MDFObject artifactToPreserve : targetArtifactsToPreserve.keySet())
      {
        p_srcObject.refAddToReference(p_existingRelName, artifactToPreserve);
      }
      return false;
    }
    else
    {
      if (referenceValue != null)
      {
        // Check whether the referenced object is to be preserved
        Map<MDFObject, Integer> targetArtifactsToPreserve =
            collectTargetArtifactsToPreserve(p_srcObject.getXMIID(), p_existingRelName,
                Collections.singleton(referenceValue));
        if (!targetArtifactsToPreserve.isEmpty())
        {
          // ignore this relation completely!
          return true;
        }
      }
      // Add the currently removed relation in the list of lost relations
      addLostRelation(p_srcObject, p_existingRelName, p_srcObject.mdfGetValue(p_existingRelName));
      p_srcObject.mdfSetValue(p_existingRelName, null);
      return false;
    }
  }

  /**
   * Returns the proxy XMIIDs that do not appear among the stream's multi-valued targets for the
   * relation; the single-target maps are not consulted.
   */
  private Set<String> findProxiesToDelete(Collection<String> p_proxies,
      ForwardRelationsOfOneSourceObject p_forwardRelations, String p_existingRelName)
  {
    List<String> remoteRelationTargetXmiIds = p_forwardRelations.getRemoteRelationTargetXmiIds(p_existingRelName);
    Set<String> proxiesToDelete = new HashSet<>();
    for (String xmiId : p_proxies)
    {
      // check whether the proxy also exists remotely
      boolean existsRemotely = false;
      for (String target : remoteRelationTargetXmiIds)
      {
        if (target.equals(xmiId))
        {
          existsRemotely = true;
          break;
        }
      }
      if (!existsRemotely)
      {
        proxiesToDelete.add(xmiId);
      }
    }
    return proxiesToDelete;
  }

  /**
   * Scans the references. Collections with MDFObject elements mark the name as existing and
   * multi-valued; proxies are gathered per name and mark it multi-valued only. The first element
   * of any other type stops that collection, and any non-null single value marks the name as
   * existing. Empty collections mark nothing.
   */
  public void collectReferencedObjects(
      Iterator<MDFInternalReference> p_references,
      Set<String> p_existingNonCompositeRels,
      Set<String> p_collectionReferenceNames,
      Map<String, Collection<String>> p_existingProxies)
  {
    MDFInternalReference refEntry;
    String extractedRelName;

    while (p_references.hasNext())
    {
      refEntry = p_references.next();

      Object value = refEntry.getTarget();

      if (value == null)
      {
        continue;
      }

      extractedRelName = refEntry.getRelationInfo().getName();

      forEachInSingleOrCollection: if (value instanceof Collection)
      {
        // collect all proxy lists separately
        for (Object object : (Collection<?>) value)
        {
          if (object instanceof MDFObject)
          {
            // this is a normal object
            p_existingNonCompositeRels.add(extractedRelName);
            p_collectionReferenceNames.add(extractedRelName);
          }
          else if(object instanceof AbstractMDFObjectProxy)
          {
            // proxies are not added to p_existingNonCompositeRels entry
            Collection<String> collection =
                p_existingProxies.computeIfAbsent(extractedRelName, k -> new HashSet<>());
            collection.add(((AbstractMDFObjectProxy) object).getXmiid());
            p_collectionReferenceNames.add(extractedRelName);
          }
          else
          {
            // Leaves the labelled if for the whole collection, so later elements of that
            // collection are not examined.
            break forEachInSingleOrCollection;
          }
        }
      }
      else
      {
        p_existingNonCompositeRels.add(extractedRelName);
      }
    }
  }

  /**
   * Overload that applies the ignore list.
   */
  private void fillRelation(RevertEnvironment p_environment, String p_shortRelName, boolean p_composite, String p_srcObj, String p_refObjName, String p_refObjUUID,
      MDFObject p_mdfObjFrom, Map<MDFObject, Integer> p_targetArtifactsToPreserve)
  {
    fillRelation(p_environment, p_shortRelName, p_composite, p_srcObj, p_refObjName, p_refObjUUID, p_mdfObjFrom, p_targetArtifactsToPreserve, true);
  }

  /**
   * Links one target to p_mdfObjFrom. It skips ignored and locally removed relations and resolves
   * the target by XMIID or through the missing-endpoint UUID map. A missing target gets a proxy,
   * is queued, or is left out, depending on the no-read-access and dynamic-load settings. A failed
   * bridge call throws.
   */
  private void fillRelation(RevertEnvironment p_environment, String p_shortRelName, boolean p_composite, String p_srcObj, String p_refObjName, String p_refObjUUID,
      MDFObject p_mdfObjFrom, Map<MDFObject, Integer> p_targetArtifactsToPreserve, boolean ignoreRelations)
  {
    MDFObjectProxy proxy;
    MDFObject mdfObjTo;
    IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND rc;
    boolean isOppositeComposite;

    Map<String, String> missingXMIIDEndPointsToExistingUUID = p_environment._missingXmiToExistingUUIDMap;

    MDFOutermostPackage mdfOutermost = p_mdfObjFrom.mdfGetOutermostPackage();

    /*
     * check if the relation that is currently being processed should be ignored
     */
    if (ignoreRelations && isRelationToBeIgnored(p_srcObj, p_refObjName, p_shortRelName))
    {
      return;
    }

    // Checked even when ignoreRelations is false, so locally removed relations are never restored
    // here.
    if (isRelationLocallyRemoved(mdfOutermost, p_srcObj, p_refObjName, p_shortRelName))
    {
      return;
    }

    String targetObject = p_refObjName;
    // The XMIID lookup may fail; the UUID map can then supply the object and with it its local
    // XMIID.
    mdfObjTo = mdfOutermost.getElementByXmiId(targetObject);

    // check uuid lookuptable
    if (mdfObjTo == null && missingXMIIDEndPointsToExistingUUID != null)
    {
      String mappedUUID = missingXMIIDEndPointsToExistingUUID.get(targetObject);

      if (mappedUUID != null)
      {
        mdfObjTo = mdfOutermost.getElementByUUID(mappedUUID);
        if (mdfObjTo != null)
        {
          targetObject = mdfObjTo.getXMIID();
        }
      }
    }

    if (mdfObjTo == null)
    {
      AbstractMDFObjectProxy objectProxy = ((IInternalMDFOutermostPackage) mdfOutermost).getProxy(targetObject);

      // Targets flagged no-read-access get a new no-read-access proxy, or a context proxy when
      // such proxies are to be replaced.
      if (_xmiidsOfNoReadAccessObjects.contains(targetObject))
      {
        AbstractMDFObjectProxy proxy2;
        if (!_replaceNoReadAccessProxies)
        {
          proxy2 = ((IInternalMDFOutermostPackage) mdfOutermost).createNoReadAccessProxy(targetObject);
        }
        else
        {
          // NoReadAccess proxies are replaced with context proxies
          proxy2 = ((IInternalMDFOutermostPackage) mdfOutermost).createMDFObjectProxy(targetObject);
        }
        // create a proxy for that target and add the entry to the source
        addProxy(p_mdfObjFrom, p_shortRelName, proxy2, p_composite);
      }
      else if ((Object) objectProxy instanceof MDFNoReadAccessProxy)
      {
        // This object proxy has to be resolved in the delta model,
        // but only after the complete delta model is restored.
        _noReadAccessProxiesToResolveAfterwards.addXmiidToResolve(objectProxy.getXmiid());
      }
      else if (_dynamicLoadActive)
      {
        // With onlyPreserveTypeOfEnds set, only type-of or forced ends get proxies; the others are
        // left empty.
        boolean onlyPreserveTypeOfEnds = p_environment.isOnlyPreserveTypeOfEnds();

        if( !onlyPreserveTypeOfEnds ||
            _typeOfAssociationChecker.isTypeOfOrForcedAssociationEnd(p_mdfObjFrom.mdfGetClass(),p_shortRelName))
        {
          // A target removed by the same delta gets no proxy.
          ObjectData objectData = _revertEnvironment._deltaModel.getUUIDToRemovedObjectData().get(p_refObjUUID);

          if (objectData != null)
          {
            // the target object is removed in the delta model, so the relation is not filled
            return;
          }

          // The proxy is created first; it is either loaded or placed in the relation below.
          proxy = ((IInternalMDFOutermostPackage) mdfOutermost).createMDFObjectProxy(targetObject);

          // Check whether the opposite end of a non composite relation is composite
          isOppositeComposite = (p_composite == false) && isOppositeComposite(mdfOutermost.getBridge(), p_mdfObjFrom, p_shortRelName);

          // Ends whose opposite is composite are always loaded, never linked through a proxy.
          if (_resolveMDFObjectProxiesByLazyLoading == true || isOppositeComposite == true)
          {
            // load the object behind the proxy
            loadProxy(mdfOutermost, p_shortRelName, p_mdfObjFrom, proxy);
          }
          else
          {
            // create a proxy for that target and add the entry to the source
            addProxy(p_mdfObjFrom, p_shortRelName, proxy, p_composite);
          }
        }
        else
        {
          return;
        }
      }
      else if (!_ignoreMissingRelationEnds)
      {
        /* there should be really no missing objects */
        Log.errorMessage(
            "Target object of relation " + p_shortRelName + " is missing " + targetObject + " for source " + p_srcObj,
            new Object[0]);
        // The relation stays unset either way; ignoring missing ends only suppresses the error
        // log.
        return;
      }
    }
    else
    {
      // A linked target is dropped from the preserve map, so callers do not add it a second time.
      if (p_targetArtifactsToPreserve.size() > 0)
      {
        p_targetArtifactsToPreserve.remove(mdfObjTo);
      }
      rc = IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND.OK;

      IMDFModelBridge<Object, Object, Object> bridge = mdfOutermost.getBridge();

      if (p_composite == true)
      {
        // Source and target are looked up again by XMIID, for logging and for the existence check.
        MDFObject source = mdfOutermost.getElementByXmiId(p_srcObj);
        MDFObject target = mdfOutermost.getElementByXmiId(targetObject);

        if (_logRevert == true)
        {
          Log.printInfoText("Composite relation ''{0}'' from container {1} to object {2} created",
              new Object[]{p_shortRelName, getLogOutput(source), getLogOutput(target)});
        }

        // The bridge creates the relation only if it is not already present, so repeated records
        // do not add a child twice.
        if (existRelation(source, target, p_shortRelName) == false)
        {
          rc = bridge.createMDFRelation(p_shortRelName, p_srcObj, targetObject);
        }
      }
      else
      {
        rc = internalFillNonCompositeRelation(p_shortRelName, p_mdfObjFrom, mdfObjTo);
      }

      // Any result other than OK aborts with an unchecked exception.
      if (rc != IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND.OK)
      {
        // a failed revert is a fatal error
        throw new MDFRuntimeException("error creating relations");
      }
    }
  }

  /**
   * With compatible type-ofs preserved, a type-of end that currently points to a reuse of the new
   * target keeps it and reports OK; otherwise the pair is queued as a type localization candidate
   * and the link is still made.
   */
  private IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND internalFillNonCompositeRelation(String p_shortRelName,
      MDFObject p_mdfObjFrom, MDFObject p_mdfObjTo)
  {
    if (_revertEnvironment._preserveCompatibleTypesOfs)
    {
      MDFRelationInfo relationInfo = p_mdfObjFrom.mdfGetClass().mdfGetRelationInfo(p_shortRelName);

      if (relationInfo.isToTargetIsTypeOf())
      {
        Object currentTarget = p_mdfObjFrom.mdfGetValue(relationInfo);

        if (currentTarget instanceof MDFObject && ((MDFObject)currentTarget).isReuseOf(p_mdfObjTo))
        {
          // if the current value is a reuse of the new value, the current value is kept
          return IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND.OK;
        }
        else
        {
          // queue as candidate for type localization
          _revertEnvironment._typeLocalizationCandidates.add(new TypeLocalizationCandidate(p_mdfObjTo,  p_mdfObjFrom, relationInfo));
        }
      }
    }

    if (_logRevert && _logRevertNonComposite)
    {
      Log.printInfoText("Relation ''{0}'' from source {1} to target {2} created",
          new Object[]{p_shortRelName, getLogOutput(p_mdfObjFrom), getLogOutput(p_mdfObjTo)});
    }

    return internalFillRelation(p_mdfObjFrom, p_mdfObjTo, p_shortRelName);
  }

  private IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND internalFillRelation(MDFObject p_mdfObjFrom, MDFObject p_mdfObjTo,
      String p_shortRelName)
  {
    // A listener registered under a unique RELATIONCHANGE key collects the relations the bridge
    // displaces while making the link; they are copied into the lost-relation map.
    ChangedRelationCollectingVisitor listener = new ChangedRelationCollectingVisitor();

    String listenerID = UUIDFactory.createUUID();

    p_mdfObjFrom.mdfGetOutermostPackage().registerDelta("RELATIONCHANGE" + listenerID, listener, false);
    IMDFModelBridge<Object, Object, Object> bridge = p_mdfObjFrom.mdfGetOutermostPackage().getBridge();

    IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND result = bridge.makeNonCompositeRelation(p_mdfObjFrom, p_mdfObjTo, p_shortRelName);

    p_mdfObjFrom.mdfGetOutermostPackage().deregisterDelta("RELATIONCHANGE" + listenerID, false);

    List<LostRelation> lostRelations = listener.getLostRelations();

    for (LostRelation lostRelation : lostRelations)
    {
      addLostRelation(lostRelation.getSource(), lostRelation.getRoleName(), lostRelation.getTarget());
    }
    return result;
  }

  /**
   * Checks whether the relation from source to target already exists.
   */
  private static boolean existRelation(MDFObject mdfObjFrom, MDFObject mdfObjTo,
      String shortRelName)
  {
    // False when either object is null. Set or List features are tested with contains, others by
    // equality of the single value.
    if (mdfObjFrom != null && mdfObjTo != null)
    {
      Class<?> kind = mdfObjFrom.mdfGetFeatureType(shortRelName);

      if (kind == Set.class || kind == List.class)
      {
        Collection<?> featColl = ((Collection<?>) mdfObjFrom.mdfGetValue(shortRelName));
        return featColl.contains(mdfObjTo);
      }
      else
      {
        MDFObject featValue =
            (MDFObject) mdfObjFrom.mdfGetValue(shortRelName);

        if (featValue != null)
        {
          return featValue.equals(mdfObjTo);
        }
      }
    }

    return false;
  }

  /**
   * Loads the object behind the proxy into the given relation, if a model access is available.
   */
  private static void loadProxy(MDFOutermostPackage mdfOutermost, String shortRelName, MDFObject mdfObjFrom,
      MDFObjectProxy proxy)
  {
    /*
     * Use the loader to get the object behind the proxy
     * instead of adding the proxy to the relation.
     */
    IMDFModelAccess<?, ?> db = mdfOutermost.getDB();
    // The proxy is never added to the relation here; without a model access the relation stays as
    // it was.
    if (db != null)
    {
      db.loadMDFObjectProxies(mdfObjFrom, shortRelName, new MDFObjectProxy[]{proxy});
    }
  }

  /**
   * Checks if a relation is marked as deleted in case of local modifications.
   */
  private static boolean isRelationLocallyRemoved(MDFOutermostPackage p_mdfOutermost, String p_srcUUID,
      String p_tgtUUID, String p_relationName)
  {
    // True only when the package's ignore-check-in result lists a removed-relation change of this
    // name from the source wrapper to the target wrapper. Callers in this class pass XMIIDs as the
    // two keys.
    IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult =
        ((IInternalMDFOutermostPackage) p_mdfOutermost).getIgnoreCheckInStatesAndLocksResult();

    if (ignoreCheckInStatesAndLocksResult != null)
    {
      LocallyChangedRelations changeRelations = ignoreCheckInStatesAndLocksResult.getChangeRelations();

      MDFObjectWrapper srcObjectWrapper = ignoreCheckInStatesAndLocksResult.getMDFObjectWrapper(p_srcUUID);
      MDFObjectWrapper dstObjectWrapper = ignoreCheckInStatesAndLocksResult.getMDFObjectWrapper(p_tgtUUID);

      if (srcObjectWrapper != null && dstObjectWrapper != null)
      {
        LocallyChangedRelation locallyChangedRelation = changeRelations.getLocallyChangedRelation(srcObjectWrapper);

        if (locallyChangedRelation != null)
        {
          // removed relations are marked as deleted in the map
          List<IRelationChange> list = locallyChangedRelation.get(p_relationName);

          if (list != null)
          {
            // all entries for the relation are checked, not only the first one
            for (IRelationChange iRelationChange : list)
            {
              // this is the target of the relation in question
              if (iRelationChange.getTarget().equals(dstObjectWrapper)  &&
                  iRelationChange instanceof IRemovedRelation)
              {
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  private void addProxy(MDFObject p_mdfObjFrom, String p_shortRelName, AbstractMDFObjectProxy p_proxy,
      boolean p_composite)
  {
    if (_logRevert)
    {
      if (p_composite)
      {
        Log.printInfoText("Composite relation ''{0}'' from container {1} to proxy object {2} created",
            new Object[]{p_shortRelName, getLogOutput(p_mdfObjFrom), p_proxy});
      }
      else if (_logRevertNonComposite)
      {
        Log.printInfoText("Relation ''{0}'' from source {1} to proxy target {2} created",
            new Object[]{p_shortRelName, getLogOutput(p_mdfObjFrom), p_proxy});
      }
    }

    // A collection feature gets the proxy appended; a single feature has its previous value
    // recorded as lost and then replaced.
    Class<?> value = p_mdfObjFrom.mdfGetFeatureType(p_shortRelName);

    if (Collection.class.isAssignableFrom(value))
    {
      @SuppressWarnings("unchecked")
      Collection<AbstractMDFObjectProxy> col =
          (Collection<AbstractMDFObjectProxy>) p_mdfObjFrom.mdfGetValue(p_shortRelName);

      col.add(p_proxy);
    }
    else
    {
      // Add the currently removed relation in the list of lost relations
      addLostRelation(p_mdfObjFrom, p_shortRelName);
      p_mdfObjFrom.mdfSetValue(p_shortRelName, p_proxy);
    }
  }

  /**
   * Reads all attributes of an object in the binary delta.
   *
   * @param gis containing attributes
   * @param bridge for extracting short attribute names
   * @return attributes
   * @throws IOException
   */
  private static Set<BinaryDeltaAttribute> readBelongingAttributes(IBinaryReader gis,
      IMDFModelBridge<?, ?, ?> bridge)
      throws IOException
  {
    // Names are shortened through the bridge while reading; locale and SVN relevance are kept for
    // each entry.
    Set<BinaryDeltaAttribute> attributes = new HashSet<>();

    while (gis.readNextAttribute())
    {
      String attrName = bridge.extractMethodName(gis.getAttName());
      String attLocale = gis.getAttLocale();
      boolean svnRelevant = gis.isAttSvnRelevant();
      attributes.add(new BinaryDeltaAttribute(attrName, gis.getAttValue(), attLocale, svnRelevant));
    }
    return attributes;
  }

  /**
   * Merges delta of changed attributes with the given object.
   *
   * @param changedMDFObject object to update
   * @param newAttributes delta
   * @param oldAttributes previous attributes
   * @param bridge for extracting long and short attribute names
   */
  private void changedObjectsMerging(MDFObject changedMDFObject,
      Set<BinaryDeltaAttribute> newAttributes, Set<BinaryDeltaAttribute> oldAttributes,
      IMDFModelBridge<?, ?, ?> bridge)
  {
    // reset attributes missing in the delta, then update the changed ones
    setAttributes((InternalMDFObject) changedMDFObject, newAttributes, oldAttributes, bridge);
    // oldAttributes.isEmpty() is true for added objects, and for any object with no current
    // attributes, which lets their context attributes be written even with overwriting off.
    compareAndUpdateAttributes(changedMDFObject, newAttributes, bridge, oldAttributes.isEmpty());
  }

  /**
   * Filter accepting attributes which are neither volatile nor to be ignored.
   *
   * @param changedMDFObject object the attributes belong to
   * @param bridge for extracting short attribute names
   * @param useMethodName whether the volatile check uses the short name
   * @return the filter
   */
  private Predicate<BinaryDeltaAttribute> commonAttributeFilter(MDFObject changedMDFObject, IMDFModelBridge<?, ?, ?> bridge, boolean useMethodName) {
    // useMethodName chooses whether the volatile check sees the shortened or the original name;
    // the ignore list is always checked with the shortened name.
    return entry ->
    {
      // extract the attribute name from deltamodel
      String attName = entry.getName();
      String name = bridge.extractMethodName(attName);

      // filter volatile attributes
      if (bridge.isVolatileAttribute(useMethodName ? name : attName))
      {
        return false;
      }

      if (isAttributeToIgnore(changedMDFObject, name))
      {
        return false;
      }

      return true;
    };
  }

  /**
   * Resets attribute values which are not contained in the new attributes of the deltamodel.
   *
   * @param changedMDFObject object to update
   * @param newAttributes model attributes to compare with
   * @param oldAttributes previous attributes
   * @param bridge for extracting long and short attribute names
   */
  private void setAttributes(InternalMDFObject changedMDFObject,
      Set<BinaryDeltaAttribute> newAttributes, Set<BinaryDeltaAttribute> oldAttributes,
      IMDFModelBridge<?, ?, ?> bridge)
  {

    // Shortened names of all new attributes; an old attribute is reset only if its name is not
    // among them.
    Set<String> methodsNamesInNew = collectMethodNames(newAttributes, bridge);

    // collect all old attributes which are not contained in the new attributes
    Predicate<BinaryDeltaAttribute> attributeFilter =
        (entry) ->
        {
          // extract the attribute name from deltamodel
          String oldAttName = entry.getName();
          String name = bridge.extractMethodName(oldAttName);

          // Example: an old entry with a name also present in the new set is left alone even if
          // its value differs, because compareAndUpdateAttributes writes it.
          if (oldAttName == null || name == null || methodsNamesInNew.contains(name))
          {
            // ignore attributes which are present in both old and new attributes or have no name
            return false;
          }

          // reset only if value is != null and the object does not have the default value
          if (entry.getValue() == null || hasDefaultJavaValue(changedMDFObject, oldAttName))
          {
            return false;
          }

          return true;
        };
    // Combined with the common filter, which here checks volatility by the original name.
    Predicate<BinaryDeltaAttribute> filter = attributeFilter.and(commonAttributeFilter(changedMDFObject, bridge, false));

    oldAttributes.stream().filter(filter).forEach(entry -> {
      String name = bridge.extractMethodName(entry.getName());

      // Context attributes are reset only when allowed; see attributeMustBeResetted.
      if (attributeMustBeResetted(changedMDFObject, name) == false)
      {
        return;
      }

      // now we use mdfSetValue to reset to the initial value
      // The attribute info is looked up by the shortened name, while mdfSetValue receives the
      // extracted name.
      Object initialValue = changedMDFObject.mdfGetClass().mdfGetAttributeInfo(MDFObjectUtil.shortenName(name)).getInitialValue();

      // the entry itself carries the locale of a localized value
      if (entry.getLocale() != null)
      {
        // Localized entries are reset for their locale, and that locale is marked for SVN when
        // relevant; the plain mdfSetValue below still runs for every entry.
        BinaryDeltaAttribute bda = entry;

        String languageTag = bda.getLocale();
        Locale locale = languageTag != null ? Locale.forLanguageTag(languageTag) : null;
        changedMDFObject.mdfSetValue(name, initialValue, locale);

        if(bda.isSvnRelevant())
        {
          changedMDFObject.mdfSetSvnLocale(name, locale);
        }
      }
      changedMDFObject.mdfSetValue(name, initialValue);

    });
  }

  /**
   * Checks whether the given attribute has to be reset.
   */
  private boolean attributeMustBeResetted(InternalMDFObject changedMDFObject, String name)
  {
    // Context attributes are reset only when hasToHandleContextAttribute allows it without old
    // attributes, that is with overwriting on and no deny tag, or when the feature is a default
    // marker for a version attribute. Every other attribute is reset.
    AttributeKind attributeKind = changedMDFObject.mdfGetAttributeKind(name);
    boolean set = false;
    if (isContextAttribute(attributeKind))
    {
      if (hasToHandleContextAttribute(changedMDFObject, name) || isDefaultMarkerForVersionAttribute(changedMDFObject, name))
      {
        set = true;
      }
    }
    else
    {
      set = true;
    }
    return set;
  }

  /**
   * Collects the short method names for given attributes.
   *
   * @param attributes
   * @param bridge for extracting short attribute names
   * @return set of method names
   */
  private static Set<String> collectMethodNames(Set<BinaryDeltaAttribute> attributes, IMDFModelBridge<?, ?, ?> bridge)
  {
    // Duplicates collapse, so a localized attribute with several locales gives one name.
    return attributes.stream().map(e -> bridge.extractMethodName(e.getName())).collect(Collectors.toSet());
  }

    /**
     * Specifies the way how relations shall be handled.
     */
    enum RelationMergeMode {
        /** Complete relations shall be overwritten by the change object. */
        COMPLETE,
        /**
         * Complete existing relations shall no be touched. Unknown targets shall be added.
         */
        MERGE,
        /**
         * Only add new existing objects, nothing shall be removed.
         */
        ADD_ONLY,
        /**
         * Do not merge relations at all.
         */
        SKIP;
    }

    /**
     * Compares the attributes of a model object that has changed in the reloaded Deltamodel.
     *
     * @param mdfObject
     *            the model object to be changed
     * @param newAttributes
     *            the new attributes from the Deltamodel
     * @param bridge
     *            the used model bridge to convert XMI file entries to modeling methods
     * @param considerOldAttributes
     *            defines if attributes of the old change object have to be considered
     */
    private void compareAndUpdateAttributes(
            MDFObject mdfObject,
            Set<BinaryDeltaAttribute> newAttributes,
            IMDFModelBridge<?, ?, ?> bridge,
            boolean considerOldAttributes
    ) {
        // filter all attributes that are in the delta model and the changeObject
        Predicate<BinaryDeltaAttribute> filter = commonAttributeFilter(mdfObject, bridge, true);

        // Grouped by name: several entries for one name mean a localized value with several
        // locales.
        Map<String, List<BinaryDeltaAttribute>> attributeToValue = newAttributes.stream()
                                                                                .filter(filter)
                                                                                .collect(Collectors.groupingBy(BinaryDeltaAttribute::getName));

        attributeToValue.forEach((attributeName, values) -> {
            String name = bridge.extractMethodName(attributeName);
            MDFAttributeInfo attribute = mdfObject.mdfGetClass().mdfGetAttributeInfo(name);
           // Distributed volatile and context attributes are screened by shouldUpdateAttribute.
           if (shouldUpdateAttribute(mdfObject, attribute, considerOldAttributes))
                compareAndUpdateAttributeValue(mdfObject, attribute, values);
        });

    }

    /**
     * Distributed volatile attributes follow _takeOverDistributedVolatileAttribute; context
     * attributes need handling permission or the version default-marker case; all others are
     * updated.
     */
    private boolean shouldUpdateAttribute(MDFObject mdfObject, MDFAttributeInfo attribute, boolean considerOldAttributes)
    {
        if (attribute.isDistributedVolatile())
            return _takeOverDistributedVolatileAttribute;

        if (attribute.isContextAttribute())
        {
            if (hasToHandleContextAttribute(mdfObject, attribute.getName(), considerOldAttributes) ||
                isDefaultMarkerForVersionAttribute(mdfObject, attribute.getName())) {
                return true;
            }
            else return false;
        }
        return true;
    }

    private static void compareAndUpdateAttributeValue(
       MDFObject mdfObject,
       MDFAttributeInfo attribute,
       List<BinaryDeltaAttribute> values
    ) {
       // The rich-text check decides which localized wrapper getLocalizedObject builds.
       boolean isRichText = attribute.getFeatureType() == MDFRichText.class;
       // Example: entries for de and en fold into one localized value holding both locales, which
       // replaces the attribute value.
       if (values.size() != 1) { // if no unique value is found, then there exists a localizable attribute
          AbstractMDFLocalized<?> objectToSet = null;
          for (BinaryDeltaAttribute value : values) {
             Object parsedValue = AttributeParser.parseAttributeValue(mdfObject, attribute, value.getValue());
             Locale locale = Convert.toLocale(value.getLocale());
             objectToSet = getLocalizedObject(objectToSet, value, parsedValue, locale, isRichText);
          }
          ((InternalMDFObject)mdfObject).mdfSetValueObject(attribute, objectToSet);
       }
       else {
          BinaryDeltaAttribute deltaAttribute = values.get(0);
          Object parsedValue = AttributeParser.parseAttributeValue(mdfObject, attribute, deltaAttribute.getValue());

          // A single value that mdfIsInitialValue reports as initial is not written at all.
          if (!mdfObject.mdfIsInitialValue(attribute, parsedValue)) {
             Locale locale = MDFObjectUtil.convertToLocale(deltaAttribute.getLocale());

             // A single entry with a locale still becomes a localized value holding that one
             // locale.
             if (locale != null) {
                ((InternalMDFObject)mdfObject).mdfSetValueObject(attribute, getLocalizedObject(null, deltaAttribute, parsedValue, locale, isRichText));
             }
             else {
                ((InternalMDFObject)mdfObject).mdfSetValueObject(attribute, parsedValue);
             }
          }
       }
    }

    private static AbstractMDFLocalized<?> getLocalizedObject(
       AbstractMDFLocalized<?> objectToSet,
       BinaryDeltaAttribute value,
       Object parsedValue,
       Locale locale,
       boolean isRichText
    ) {
       // Folds one locale into the value built so far: the first call creates a wrapper, later
       // calls add the locale through plus. SVN relevance is applied to string values only.
       AbstractMDFLocalized<?> localizedObject = objectToSet;
       Object result;
       if (isRichText) {
          if (localizedObject == null) {
             result = MDFLocalizedRichText.create(locale, (MDFRichText)parsedValue);
          }
          else {
             result = ((MDFLocalizedRichText)(Object)localizedObject).plus(locale, (MDFRichText)parsedValue);
          }
       }
       else {
          if (localizedObject == null) {
             result = MDFLocalizedString.create(locale, parsedValue.toString());
          }
          else {
             result = ((MDFLocalizedString)(Object)localizedObject).plus(locale, parsedValue.toString());
          }
          if (value.isSvnRelevant()) {
             result = ((MDFLocalizedString)result).withSvnLocale(locale);
          }
       }
       return (AbstractMDFLocalized<?>)result;
    }

    /**
     * Checks if given feature is a {@link MDFMarkerAttributeInfo} defining a default marker for an {@link MDFAttributeInfo}
     * of the {@link AttributeKindEnum#VERSION_ATTRIBUTE} kind.
     * @return the check result
     */
    private boolean isDefaultMarkerForVersionAttribute(MDFObject element, String feature) {
       MDFFeatureInfo info = element.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(feature);
       // A null info fails the instanceof test, so unknown features count as false.
       if ((Object)info instanceof MDFMarkerAttributeInfo && "DefaultMarker".equals(((MDFMarkerAttributeInfo)(Object)info).getMarkerIdentifier().getMarker())) {
          MDFFeatureInfo markedInfo = ((MDFMarkerAttributeInfo)(Object)info).getMarkedFeatureInfo();
          if (markedInfo instanceof MDFAttributeInfo && AttributeKindEnum.VERSION_ATTRIBUTE == ((MDFAttributeInfo)markedInfo).getAttributeKind()) {
             return true;
          }
       }
       return false;
    }

    /**
     * Checks if modeling attribute is a context kind of attribute
     *
     * @param attributeKind
     *            the kind of the attribute
     * @return Result of of test
     */
    private boolean isContextAttribute(AttributeKind attributeKind) {
        // Both configuration attribute kinds count as context attributes.
        if (attributeKind == AttributeKindEnum.CONFIGURATION_ATTRIBUTE ||
                attributeKind == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE) {
            return true;
        }
        return false;
    }

    /**
     * Decides if context attribute has to be handled
     *
     * @param name
     *            attribute name
     *
     * @param considerOldAttributes
     *            defines if attributes of the old change object also have to be considered
     *
     * @return true if context attribute has to be set / false if context attribute value must not be set
     */
    private boolean hasToHandleContextAttribute(MDFObject changedMDFObject, String name, boolean considerOldAttributes) {
        // False when overwriting context attributes is off and old attributes are not considered,
        // or when deny-copy tags are honoured and the attribute carries one. Example: overwriting
        // off with a new object (considerOldAttributes true) gives true unless the tag applies.
        if ((!_overwriteContextAttributes && !considerOldAttributes) ||
                // consider deny attribute copy tag
                (_revertEnvironment._considerDenyAttributeCopyContext && changedMDFObject.mdfGetClass().mdfGetAttributeInfo(name).getTags().contains(MDFTag.DENY_ATTRIBUTE_COPY_CONTEXT))) {
            return false;
        }
        return true;
    }

    private boolean hasToHandleContextAttribute(MDFObject changedMDFObject, String name) {
        // Reset path: old attributes are never considered here.
        return hasToHandleContextAttribute(changedMDFObject, name, false);
    }

    /**
     * Searches if a given attribute for an element has to be ignored when merging.
     *
     * @param changedArtifact
     *            the changed artifact
     * @param attributeName
     *            the name of the attribute
     * @return true if matching
     */
    private boolean isAttributeToIgnore(MDFObject changedArtifact, String attributeName) {
        // Keyed by the object's current XMIID; names are compared as passed.
        Collection<String> collection = _revertEnvironment._attributesToIgnore.get(changedArtifact.getXMIID());
        if (collection != null) {
            if (collection.contains(attributeName)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasDefaultJavaValue(MDFObject mdfObject, String attributeName) {
        // Active only when the environment enables default-value checks.
        if ( !_checkForDefaultValues ) {
            return false;
        }

        attributeName = MDFObjectUtil.shortenName(attributeName);
        String currentAttributeValueAsString = null;
        if ( mdfObject.mdfGetValue(attributeName) != null ) {
            currentAttributeValueAsString = mdfObject.mdfGetValue(attributeName).toString();
        }
        // With an initial value, initialValue.equals is called with the current value's string
        // form. Without one, false or zero of the boxed boolean and numeric types counts as
        // default. Example: an Integer attribute with no initial value and current value 0 counts
        // as default.
        Object initialValue = mdfObject.mdfGetClass().mdfGetAttributeInfo(attributeName).getInitialValue();
        if ( initialValue != null ) {
            return initialValue.equals(currentAttributeValueAsString);
        } else {
            Class<?> featureType = mdfObject.mdfGetFeatureType(attributeName);
            if ( Boolean.class.isAssignableFrom(featureType) && Boolean.FALSE.equals(mdfObject.mdfGetValue(attributeName)) ) {
                return true;
            }
            if ( Double.class.isAssignableFrom(featureType) && Double.valueOf(0d).equals(mdfObject.mdfGetValue(attributeName)) ) {
                return true;
            }
            if ( Float.class.isAssignableFrom(featureType) && Float.valueOf(0f).equals(mdfObject.mdfGetValue(attributeName)) ) {
                return true;
            }
            if ( Integer.class.isAssignableFrom(featureType) && Integer.valueOf(0).equals(mdfObject.mdfGetValue(attributeName)) ) {
                return true;
            }
            if ( Long.class.isAssignableFrom(featureType) && Long.valueOf(0l).equals(mdfObject.mdfGetValue(attributeName)) ) {
                return true;
            }
        }
        return false;
    }

    private void changedObjectsMergingWithEnabledAuthority( //
            MDFObject changedMDFObject, //
            Set<BinaryDeltaAttribute> newAttributes, //
            Set<BinaryDeltaAttribute> oldAttributes, //
            IMDFModelBridge<?, ?, ?> bridge ) {
        // Authority is enabled only for the merge call and goes back to its previous setting when
        // the scope closes.
        try (MDFAutoCloseable authority = ((IInternalMDFOutermostPackage)changedMDFObject.mdfGetOutermostPackage()).execWithTemporaryEnabledAuthority()) {
            changedObjectsMerging(changedMDFObject, newAttributes, oldAttributes, bridge);
        }
    }

    private void removeNoReadAccessObjects(IInternalMDFOutermostPackage mdfOutermost) {
        IMDFModelBridge<?, ?, ?> bridge = mdfOutermost.getModelBridge();

        // Loaded no-read-access objects are replaced by proxies. For an unloaded root, every
        // object in every instance of its reusable container is marked as an invisible reuse.
        for (UUIDInvisibleToParentUUID noReadAccessUUID : _noReadAccessUUIDs) {
            MDFObject mdfObject = mdfOutermost.getElementByUUID(noReadAccessUUID.getUUIDInvisible());

            if (mdfObject != null)
                removeNoReadAccessObject(mdfObject, bridge);
            else {
                //ROOT OBJECT
                ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(noReadAccessUUID.getUUIDInvisible());

                // Non-root UUIDs with no loaded object are left as they are.
                if (composedUUID.isRoot()) {
                    //try to hide root object with no read access
                    String versionID = composedUUID.getVersionID();
                    MContainerType<?> containerType = mdfOutermost.getReusableContainerByUUID(versionID);

                    if (containerType != null) {
                        Collection<?> instances = containerType.mdfGetInstances();

                        for (Object object : instances) {
                            Collection<MDFObject> contained = ((MContainerInstance)object).mdfGetContained();

                            for (MDFObject mdfObject2 : contained) {
                                ((GMDObject)mdfObject2).setInvisibleReuse(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void removeNoReadAccessObject(MDFObject mdfObject, IMDFModelBridge<?, ?, ?> bridge) {
        IInternalMDFOutermostPackage outermostPackage = (IInternalMDFOutermostPackage) bridge.getGenericExtend();
        // Replaces the loaded object by a proxy with the same UUID and XMIID.
        outermostPackage.replaceMdfObjectByProxy(mdfObject.getUUID(), //
                mdfObject.getXMIID(), //
                false);
    }

    /**
     * Iterates the relation section grouped by source object. hasNext reads ahead to the next
     * source that is loaded, skipping other sources with all their continuation records, and next
     * collects every relation of that source. hasNext gives the same answer until next is called;
     * the reader is shared with the outer class.
     */
    private class ForwardRelationsIterator implements Iterator<ForwardRelationsOfOneSourceObject> {
        private final IBinaryReader _reader;
        /** Flag if mdfiterator should be increased to get the next object with forward relations. */
        private boolean _readNext = true;
        /** Flag if iterator has next object, if readNext was called. */
        private boolean _hasNext = false;

        private int _lastCode;
        private final IMDFModelBridge<?, ?, ?> _bridge;

        /**
         * Inits the iterator and reads the code of the first relation begin.
         *
         * @param reader
         */
        public ForwardRelationsIterator(IBinaryReader reader, IMDFModelBridge<?, ?, ?> bridge) {
            _reader = reader;
            _bridge = bridge;

            try {
                // The first marker is read at construction; an IO error is only logged.
                _lastCode = _reader.readNextRelationBegin();
            } catch (final IOException e) {
                Log.logException("", e);
            }
        }

        @Override
        public boolean hasNext() {
            try {
                // A source that maps to a loaded object stops the scan, with its first relation
                // already read.
                if ( _readNext ) {
                    // -2: a new relation begins
                    while ( _lastCode == -2 ) {
                        _reader.readNextRelation();
                        String srcObjName = _reader.getSourceObject();
                        srcObjName = findCorrectMIIDIfChanged(srcObjName);
                        // Only relations to loaded objects shall be handled.
                        final Map<?, ?> xmiid2obj = ((IInternalMDFOutermostPackage) _bridge.getGenericExtend()).getLoadedXMIID2MDFObject();
                        final MDFObject sourceObject = (MDFObject) xmiid2obj.get(srcObjName);
                        if ( sourceObject != null ) {
                            _hasNext = true;
                            break;
                        } else {
                            //read next relation begin if source object is not relevant
                            _lastCode = _reader.readNextRelationBegin();
                            //skip all relations with same source object as previous, so that for loop can be continued with the startRelation of a new source object
                            while ( _lastCode >= 0 ) {
                                _reader.readNextRelationContinue(_lastCode);
                                _lastCode = _reader.readNextRelationBegin();
                            }
                        }
                    }
                    // -1: no more relations
                    if ( _lastCode == -1 ) {
                        // -1 ends the section.
                        _hasNext = false;
                    }
                }
            } catch (final IOException e) {
                Log.logException("", e);
                return false;
            }
            // Repeated hasNext calls return the stored answer until next resets _readNext.
            _readNext = false;
            return _hasNext;
        }

        @Override
        public ForwardRelationsOfOneSourceObject next() {
            _readNext = true;
            ForwardRelationsOfOneSourceObject forwardRelationsOfOneSourceObject = null;

            try {
                //hasNext called before, first relation already read
                if ( _lastCode != -2 ) {
                    // When next is called without a preceding hasNext, the next relation is read
                    // here first.
                    _lastCode = _reader.readNextRelationBegin();
                    _reader.readNextRelation();
                }
                // we are at startRelation Tag or at next call
                String srcObjName = _reader.getSourceObject();
                srcObjName = findCorrectMIIDIfChanged(srcObjName);
                final Map<?, ?> xmiid2obj = ((IInternalMDFOutermostPackage) _bridge.getGenericExtend()).getLoadedXMIID2MDFObject();
                final MDFObject sourceObject = (MDFObject) xmiid2obj.get(srcObjName);
                forwardRelationsOfOneSourceObject = new ForwardRelationsOfOneSourceObject(srcObjName);
                fill(forwardRelationsOfOneSourceObject, sourceObject);
                // Non-negative codes continue the same source; the loop leaves _lastCode on the
                // next -2 or -1 for hasNext.
                _lastCode = _reader.readNextRelationBegin();
                while ( _lastCode >= 0 ) {
                    // dont read next startRelation, because we are already on next relation in contour
                    _reader.readNextRelationContinue(_lastCode);
                    fill(forwardRelationsOfOneSourceObject, sourceObject);
                    _lastCode = _reader.readNextRelationBegin();
                }
            } catch (final IOException e) {
                Log.logException("", e);
            }

            return forwardRelationsOfOneSourceObject;
        }

        @Override
        public void remove() {
            //not supported
        }

        /**
         * Classifies one relation record. The target XMIID is mapped and marked as no-read-access
         * if the record flags it, the relation name is shortened, and the pair is placed by
         * composite or not, multiplicity and order. The assertions run only when assertions are
         * enabled.
         */
        private void fill(ForwardRelationsOfOneSourceObject forwardRelationsOfOneSourceObject, MDFObject sourceObject) {
            String fullyQualifiedRelationName = _reader.getRelationName();
            boolean noReadAccessTarget = _reader.getRelationTargetNoReadAccess();
            String xmiIdOfRefObj = _reader.getRelationObject();
            xmiIdOfRefObj = findCorrectMIIDIfChanged(xmiIdOfRefObj);
            // This set is what fillRelation later uses to create no-read-access proxies for
            // missing targets.
            if (noReadAccessTarget) _xmiidsOfNoReadAccessObjects.add(xmiIdOfRefObj);
            String extractedRelName = _bridge.extractMethodName(fullyQualifiedRelationName);
            final MDFRelationInfo relationInfo = sourceObject.mdfGetClass().mdfGetRelationInfo(extractedRelName);
            String xmiIdOfOriginalSrcObj = _reader.getSourceObject();
            String xmiIdOfSrcObj = findCorrectMIIDIfChanged(xmiIdOfOriginalSrcObj);

            boolean isOrdered = relationInfo.isRelationOrderedAndIsOrderRelevant();
            String relationTargetObjectUUID = _reader.getRelationTargetObjectUUID();

            boolean isMultipleAssociation = relationInfo.isToTargetMultiple();
            // Whether a relation is composite is taken from the source end of the relation info.
            boolean isCompositeRelation = relationInfo.isToSourceIsComposite();

            if ( isCompositeRelation ) {
                fillCompositeRelation(forwardRelationsOfOneSourceObject, xmiIdOfRefObj, extractedRelName, relationTargetObjectUUID, isMultipleAssociation);
            }
            else {
                fillNonCompositeRelation(forwardRelationsOfOneSourceObject, xmiIdOfRefObj, extractedRelName, relationInfo, isOrdered, relationTargetObjectUUID, isMultipleAssociation);
            }
            assert fullyQualifiedRelationName != null && extractedRelName != null : "Relation name should not be null";
            assert !xmiIdOfRefObj.equals(xmiIdOfSrcObj) : "Cycle relation is not supported";
        }

        private void fillNonCompositeRelation(ForwardRelationsOfOneSourceObject forwardRelationsOfOneSourceObject,
                String xmiIdOfRefObj, String extractedRelName, final MDFRelationInfo relationInfo, boolean isOrdered,
                String relationTargetObjectUUID, boolean isMultipleAssociation) {
            if ( isMultipleAssociation ) {
                if ( isOrdered ) {
                    forwardRelationsOfOneSourceObject.addRelNameToNonCompositeOrderedTargetObjects(extractedRelName, xmiIdOfRefObj, relationTargetObjectUUID);
                } else {
                    forwardRelationsOfOneSourceObject.addRelNameToNonCompositeUnorderedTargetObjects(extractedRelName, xmiIdOfRefObj, relationTargetObjectUUID);
                }
            } else {
                // If the target end is composite and the target was already changed or added, only
                // the name is registered, so removeDeletedRelations keeps the relation and the
                // target's own composite records set it.
                boolean isOppositeCompositeRelation = relationInfo.isToTargetIsComposite();
                if (isOppositeCompositeRelation && (_replacedArtifacts.containsChangedOrAddedObject(xmiIdOfRefObj))) {
                    //Target object has already been added before as part of the delta model --> Composite opposite relation will be set by the target object ==> ignore here.
                    forwardRelationsOfOneSourceObject.getAllExistingRelationNames().add(extractedRelName);
                } else {
                    // Later records for the same single relation overwrite earlier ones.
                    forwardRelationsOfOneSourceObject.addNonCompositeRelNameToSingleTargetObject(extractedRelName, xmiIdOfRefObj, relationTargetObjectUUID);
                }
            }
        }

        private void fillCompositeRelation(ForwardRelationsOfOneSourceObject forwardRelationsOfOneSourceObject,
                String xmiIdOfRefObj, String extractedRelName, String relationTargetObjectUUID,
                boolean isMultipleAssociation) {
            if ( isMultipleAssociation ) {
                forwardRelationsOfOneSourceObject.addRelNameToCompositeTargetObjects(extractedRelName, xmiIdOfRefObj, relationTargetObjectUUID);
            } else {
                forwardRelationsOfOneSourceObject.addCompositeRelNameToSingleTargetObject(extractedRelName, xmiIdOfRefObj, relationTargetObjectUUID);
            }
        }
    }

    /**
     * Defines if the recreation flag should be set
     *
     * @param doNotSetRecreationFlag
     *            new flag
     */
    public static void setDoNotSetRecreationFlag(boolean doNotSetRecreationFlag) {
        // The value is stored as given: true keeps recreation flags being set and false suppresses
        // them, for every instance, since the field is static.
        SET_RECREATION_FLAG = doNotSetRecreationFlag;
    }

    /** Returns the replaced artifacts. */
    public ReplacedArtifacts getReplacedArtifacts() {
        // Returns the live object, not a copy; changes by the caller affect later merges on this
        // instance.
        return _replacedArtifacts;
    }

    /**
     * Returns the objects which have been replaced during Delta Model Merge.
     */
    public Set<MDFObject> getArtifactsReplaced() {
        return _artifactsReplaced;
    }

    public Set<MDFObject> getArtifactsReplacedNew() {
        return _artifactsReplacedNew;
    }

    /**
     * @return Map from original XMIIDs to revision aware XMIIDs
     */
    public Map<String, String> getBmwToNewXmiId() {
        // Null when the no-argument constructor was used; otherwise the live map of stream XMIIDs
        // to assigned XMIIDs.
        return _bmwXMIID2NewXMIID;
    }

    /**
     * @return mapping from classifiers to their replacement, cannot be null.
     */
    public ReplacedClassifiers getReplacedClassifiers() {
        return _replacedClassifiers;
    }

    private static String getLogOutput(MDFObject mdfObject)
    {
        // Example output: ClassName [UUID: u XMIID: x], using the simple name of the interface
        // class.
        return new StringBuilder(mdfObject.mdfGetInterfaceClass().getSimpleName()) //
           .append(" [UUID: ") //
           .append(mdfObject.getUUID()) //
           .append(" XMIID: ") //
           .append(mdfObject.getXMIID()) //
           .append("]") //
           .toString();
    }

    
    
    /**
     * Buckets all relation records of one source object by kind; each target is an XMIID/UUID
     * pair.
     */
    private static class ForwardRelationsOfOneSourceObject {
        
        //relations where only one target exists
        //Maps from rel name to xmiid and uuid of target object
        private Map<String, Pair<String, String>> _nonCompositeRelNameToSingleTargetObject             = new HashMap<>();
        private Map<String, Pair<String, String>> _compositeRelNameToSingleTargetObject               = new HashMap<>();
        
        //composite relations where maybe more than one target exists
        //Maps from rel name to xmiid and uuid of target objects
        private Map<String, List<Pair<String, String>>> _relNameToCompositeTargetObjects              = new HashMap<>();
        
        //non composite relations where maybe more than one target exists (ordered and unordered)
        //Maps from rel name to xmiid and uuid of target objects
        private Map<String, List<Pair<String, String>>> _relNameToNonCompositeUnOrderedTargetObjects  = new HashMap<>();
        private Map<String, List<Pair<String, String>>> _relNameToNonCompositeOrderedTargetObjects    = new HashMap<>();
        
        //as long as the relation name has no entries in the maps above it will not be in this set of names
        //this helps checking if a certain sourceobject has ANY relations
        private Set<String>                             _allExistingRelationNames                     = new HashSet<>();
        
       

        /**
         * Source XMIID after findCorrectMIIDIfChanged.
         */
        private String _srcObjectName;

        public ForwardRelationsOfOneSourceObject(String srcObjectName) { 
          _srcObjectName = srcObjectName;
        }

        public Set<String> getAllExistingRelationNames() {
            return _allExistingRelationNames;
        }
        
        public Map<String, Pair<String, String>> getNonCompositeRelNameToSingleTargetObject() {
            return _nonCompositeRelNameToSingleTargetObject;
        }
        
        public Map<String, List<Pair<String, String>>> getRelNameToCompositeTargetObjects() {
            return _relNameToCompositeTargetObjects;
        }
        
        public Map<String, List<Pair<String, String>>> getRelNameToNonCompositeUnOrderedTargetObjects() {
            return _relNameToNonCompositeUnOrderedTargetObjects;
        }

        public Map<String, List<Pair<String, String>>> getRelNameToNonCompositeOrderedTargetObjects() {
            return _relNameToNonCompositeOrderedTargetObjects;
        }

        /**
         * Single relations keep only the last target for each name.
         */
        public void addNonCompositeRelNameToSingleTargetObject(String relName, String xmiId, String uuid) {
            _nonCompositeRelNameToSingleTargetObject.put(relName, new Pair(xmiId, uuid));
            _allExistingRelationNames.add(relName);
        }
        
        public void addCompositeRelNameToSingleTargetObject(String relName, String xmiId, String uuid) {
          _compositeRelNameToSingleTargetObject.put(relName, new Pair(xmiId, uuid)); 
          _allExistingRelationNames.add(relName);
        }
        
        public Map<String, Pair<String, String>> getCompositeRelNameToSingleTargetObject() {
          return _compositeRelNameToSingleTargetObject;
      }
        
        /**
         * Appends in stream order; the name is registered with the first target.
         */
        public void addRelNameToNonCompositeUnorderedTargetObjects(String relName, String xmiIdOfTargetObject, String uuidOfTargetObject) {

            if (_relNameToNonCompositeUnOrderedTargetObjects.get(relName) != null) {
                _relNameToNonCompositeUnOrderedTargetObjects.get(relName).add(new Pair<String, String>(xmiIdOfTargetObject, uuidOfTargetObject));
            } else {
                List<Pair<String, String>> orderedTargetObjects =  new ArrayList<>();
                _relNameToNonCompositeUnOrderedTargetObjects.put(relName, orderedTargetObjects);
                _relNameToNonCompositeUnOrderedTargetObjects.get(relName).add(new Pair<String, String>(xmiIdOfTargetObject, uuidOfTargetObject));
                _allExistingRelationNames.add(relName);
            }
        }

        public void addRelNameToNonCompositeOrderedTargetObjects(String relName, String xmiIdOfTargetObject, String uuidOfTargetObject) {

            if (_relNameToNonCompositeOrderedTargetObjects.get(relName) != null) {
                _relNameToNonCompositeOrderedTargetObjects.get(relName).add(new Pair<String, String>(xmiIdOfTargetObject, uuidOfTargetObject));
            } else {
                List<Pair<String, String>> orderedTargetObjects =  new ArrayList<>();
                _relNameToNonCompositeOrderedTargetObjects.put(relName, orderedTargetObjects);
                orderedTargetObjects.add(new Pair<String, String>(xmiIdOfTargetObject, uuidOfTargetObject));
                _allExistingRelationNames.add(relName);
            }
        }

        public void addRelNameToCompositeTargetObjects(String relName, String xmiIdOfTargetObject, String uuidOfTargetObject) {

            if (_relNameToCompositeTargetObjects.get(relName) != null) {
                _relNameToCompositeTargetObjects.get(relName).add(new Pair<String, String>(xmiIdOfTargetObject, uuidOfTargetObject));
            } else {
                List<Pair<String, String>> orderedTargetObjects =  new ArrayList<>();
                _relNameToCompositeTargetObjects.put(relName, orderedTargetObjects);
                orderedTargetObjects.add(new Pair<String, String>(xmiIdOfTargetObject, uuidOfTargetObject));
                _allExistingRelationNames.add(relName);
            }
        }

        /**
         * Target XMIIDs of the multi-valued maps in the order composite, ordered, unordered; the
         * single-target maps are left out.
         */
        public List<String> getRemoteRelationTargetXmiIds(String relationName) {

            List<Pair<String,String>> remoteRelationTargets = new ArrayList<>();
            List<Pair<String, String>> remoteRelations = _relNameToCompositeTargetObjects.get(relationName);
            if ( remoteRelations != null ) {
                remoteRelationTargets.addAll(remoteRelations);
            }
            remoteRelations = _relNameToNonCompositeOrderedTargetObjects.get(relationName);
            if ( remoteRelations != null ) {
                remoteRelationTargets.addAll(remoteRelations);
            }
            remoteRelations = _relNameToNonCompositeUnOrderedTargetObjects.get(relationName);
            if ( remoteRelations != null ) {
                remoteRelationTargets.addAll(remoteRelations);
            }
            
            return remoteRelationTargets
                    .stream()
                    .map(Pair::getValue1 )
                    .collect(Collectors.toList());
        }
    }
    
    /**
     * Option bag for one revert, copied into the transformation by initializeRevert. It also owns
     * the MDFDeltamodel filled during the merge, the ignore lists and the collected type
     * localization candidates.
     */
    public static class RevertEnvironment {

        private static final TypeLocalizationCandidateComparator TYPE_LOCALIZATION_CANDIDATE_COMPARATOR = new TypeLocalizationCandidateComparator();
        private boolean _revertWithRecreatedLocally = false;
        private boolean _onlyPreserveTypeOfEnds = false;
        private boolean _ignoreExistingObjects = false;
        private boolean _ignoreNotLoadedObjects = false;
        private Set<String> _objectsToBeIgnored = new aquintos.utilities.collections.HashSet<>();
        private Map<String, Map<String, Collection<String>> > _relationsToBeIgnored = new HashMap<>();
        private boolean _enabledLazyLoading = false;
        private boolean _disabledEventPolicy = false;
        /**
         * Defaults: authority management disabled, dynamic load disabled and containers not
         * synchronized during the merge, DB-related flags merged and root-count checks logged.
         */
        private boolean _disabledAuthority = true;
        private boolean _enableLRSCalculation = false;
        private boolean _transactional = false;
        private boolean _revertAttributesWithExplicitlyEnabledAuthority = false;
        private boolean _replaceNoReadAccessProxys = false;
        private boolean _revertWithDisabledLazyLoading = true;

        private Map<String, String> _missingXmiToExistingUUIDMap = new HashMap<>();
        private boolean _mergeObjectWhenLockedByUser = false;
        private boolean _setIsNewFlagForReusedObjects = false;
        /**
         * Context attributes are overwritten by default.
         */
        private boolean _overwriteContextAttributes = true;
        private boolean _considerDenyAttributeCopyContext = false;
        private boolean _resolveMDFObjectProxiesByLazyLoading = false;
        private Pair<String, String> _typeUUIDOfRootSrcObjectToXMIIDOfNewParent = null;
        private boolean _syncContainerDisabled = true;
        private boolean _alwaysAddInsteadOfChange = false;
        /**
         * Types passed to MDFDeltaMergeAnalyser.
         */
        private Collection<String> _mandatoryTypes = Collections.emptySet();
        private boolean _ignoreMissingRelationEnds = false;
        private boolean _resetFlagsForExistingObjects = false;
        private boolean _mergeDbConcerningObjectFlags = true;
        private boolean _logMultipleRootsAfterMerge = true;
        /**
         * A non-empty map here makes initializeRevert skip the analyser; the transformation uses
         * this same map object and adds its own mappings to it.
         */
        private Map<String,String> _currentMapOld2NewXMIID = new HashMap<String,String>();
        private boolean _acceptIdenticalObjectsInMultipleDeltas = false;
        private boolean _alwaysMergeRelations = false;
        private boolean _collectModelChanges = false;
        private boolean _checkForDefaultValues;
        private boolean _enableAddNewArtifactsToScope= false;
        /**
         * Each environment starts with its own empty delta model, which the merge result carries.
         */
        private MDFDeltamodel _deltaModel = new MDFDeltamodel();
        private Map<String, Collection<String>> _attributesToIgnore = new HashMap<>();
        /**
         * Bits set here keep the object's own value in setObjectFlags; 0 takes all flags from the
         * stream.
         */
        private int _objectFlagsToIgnore = 0;
        private boolean _skipAnalyser = false;
        /**
         * Defaults to true, unlike the transformation's own field, which initializeRevert
         * overwrites with this value.
         */
        private boolean _takeOverDistributedVolatileAttribute = true;
        private boolean _preserveCompatibleTypesOfs;
        private IDeltaModelReplaceTransformationTypeOfContainerProvider.AdditionalArtifactsContainer _additionalArtifactsContainer;
        private boolean _headReplaceFromPredecessor = false;
        private MDFObject _baseObjectToRevert;
        /**
         * Ordered by the comparator, so candidates it ranks as equal are kept once.
         */
        private Set<TypeLocalizationCandidate> _typeLocalizationCandidates = new TreeSet<>(TYPE_LOCALIZATION_CANDIDATE_COMPARATOR);
        
        /**
         * A plain default environment; callers adjust it through the setters.
         */
        public static RevertEnvironment createDefaultRevertEnvironment() {
            return new RevertEnvironment();
        }
        
        /**
         * Generates an environment which can be used to merge a client side diff into a server model.
         * 
         * @return Returns a starting point for a revert environment to merge a client commit into server model.
         */
        public static RevertEnvironment getMergeClientCommitInServerModel() {
        	// Environment for merging a client commit: no missing-endpoint map and no new-parent
        	// redirect, attributes reverted with authority enabled, newest-revision handling for
        	// reuses and LRS calculation on, and DB-related object flags not taken from the
        	// stream.
        	RevertEnvironment revertEnvironment = RevertEnvironment.createDefaultRevertEnvironment();
			// Collections.emptyMap is immutable; fillRelation and establishCompositeRelation only
			// read it.
			revertEnvironment.setMissingXmiToExistingUUIDMap(Collections.emptyMap());
			revertEnvironment.setTypeUUIDOfRootSrcObjectToXMIIDOfNewParent(null);
			revertEnvironment.setRevertAttributesWithExplicitlyEnabledAuthority(true);
			revertEnvironment.setIsNewFlagForReusedObjects(true);
			revertEnvironment.setEnableLRSCalculation(true);
			revertEnvironment.setMergeDbConcerningObjectFlags(false);
			return revertEnvironment;
		}
		
		public void setLogMultipleRootsAfterMerge(boolean logMultipleRootsAfterMerge) {
            _logMultipleRootsAfterMerge = logMultipleRootsAfterMerge;
        }

        public int getObjectFlagsToIgnore()
        {
            return _objectFlagsToIgnore;
        }

        public void setObjectFlagsToIgnore(int objectFlagsToIgnore)
        {
            _objectFlagsToIgnore = objectFlagsToIgnore;
        }

        public void setMergeObjectWhenLockedByUser(boolean mergeObjectWhenLockedByUser)
        {
            _mergeObjectWhenLockedByUser = mergeObjectWhenLockedByUser;
        }

        public void setIgnoreExistingObjects(boolean ignoreExistingObjects)
        {
            _ignoreExistingObjects = ignoreExistingObjects;
        }

        public void setIgnoreNotLoadedObjects(boolean ignoreNotLoadedObjects) {
            this._ignoreNotLoadedObjects = ignoreNotLoadedObjects;
        }

        /**
         * The parameter value is stored as the overwrite flag.
         */
        public void setOverwriteContextAttributes(boolean containsContextAttributes) {
            _overwriteContextAttributes = containsContextAttributes;
        }

        public void setConsiderDenyAttributeCopyContext(boolean considerDenyAttributeCopyContext) {
            _considerDenyAttributeCopyContext = considerDenyAttributeCopyContext;
        }

        public void setResolveMDFObjectProxiesByLazyLoading(boolean resolveMDFObjectProxiesByLazyLoading) {
            _resolveMDFObjectProxiesByLazyLoading = resolveMDFObjectProxiesByLazyLoading;
        }

        public void setEnabledLazyLoading(boolean enabledLazyLoading) {
            _enabledLazyLoading = enabledLazyLoading;
        }

        public void setEnableLRSCalculation(boolean enableCalculation) {
            _enableLRSCalculation = enableCalculation;
        }

        public void setIsNewFlagForReusedObjects(boolean isNewFlagForReusedObjects) {
            _setIsNewFlagForReusedObjects = isNewFlagForReusedObjects;
        }

        public void setRevertAttributesWithExplicitlyEnabledAuthority(boolean revertAttributesWithExplicitlyEnabledAuthority) {
            _revertAttributesWithExplicitlyEnabledAuthority = revertAttributesWithExplicitlyEnabledAuthority;
        }

        public void setReplaceNoReadAccessProxys(boolean replaceNoReadAccessProxys) {
            _replaceNoReadAccessProxys = replaceNoReadAccessProxys;
        }

        public void setMissingXmiToExistingUUIDMap(Map<String, String> missingXmiToExistingUUIDMap) {
            _missingXmiToExistingUUIDMap = missingXmiToExistingUUIDMap;
        }

        public void setTypeUUIDOfRootSrcObjectToXMIIDOfNewParent(Pair<String, String> typeUUIDOfRootSrcObjectToXMIIDOfNewParent) {
            this._typeUUIDOfRootSrcObjectToXMIIDOfNewParent = typeUUIDOfRootSrcObjectToXMIIDOfNewParent;
        }

        public boolean isOnlyPreserveTypeOfEnds() {
            return _onlyPreserveTypeOfEnds;
        }

        public void setOnlyPreserveTypeOfEnds(boolean onlyPreserveTypeOfEnds) {
            this._onlyPreserveTypeOfEnds = onlyPreserveTypeOfEnds;
        }

        public void setRevertWithRecreatedLocally(boolean revertWithRecreatedLocally) {
            _revertWithRecreatedLocally = revertWithRecreatedLocally;
        }

        public void setAlwaysAddInsteadOfChange(boolean alwaysAddInsteadOfChange) {
            _alwaysAddInsteadOfChange = alwaysAddInsteadOfChange;
        }

        public void setIgnoreMissingRelationEnds(boolean ignoreMissingRelationEnds) {
            _ignoreMissingRelationEnds = ignoreMissingRelationEnds;
        }

        public void setSyncContainerDisabled(boolean syncContainerDisabled) {
            _syncContainerDisabled = syncContainerDisabled;
        }

        public boolean isMergeDbConcerningObjectFlags() {
            return _mergeDbConcerningObjectFlags;
        }

        public void setMergeDbConcerningObjectFlags(boolean mergeDbConcerningObjectFlags) {
            _mergeDbConcerningObjectFlags = mergeDbConcerningObjectFlags;
        }

        public void setCollectModelChanges(boolean collectModelChanges) {
            _collectModelChanges = collectModelChanges;
        }

        public boolean isEnableAddNewArtifactsToScope() {
            return _enableAddNewArtifactsToScope;
        }

        public void setEnableAddNewArtifactsToScope(boolean enableAddNewArtifactsToScope) {
            _enableAddNewArtifactsToScope = enableAddNewArtifactsToScope;
        }

        /**
         * Builds source, then target, then relation names; duplicates collapse in the inner set.
         */
        public void addRelationToBeIgnored(String sourceXmiid, String targetXmiid, String relationName) {
            
            Map<String,Collection<String>> targetToRolenames = _relationsToBeIgnored.get(sourceXmiid);
            if (targetToRolenames == null) {
                targetToRolenames = new HashMap<>();
                Collection<String> roleNames = new HashSet<String>();
                roleNames.add(relationName);
                targetToRolenames.put(targetXmiid, roleNames);
                _relationsToBeIgnored.put(sourceXmiid, targetToRolenames);
            } else {
                Collection<String> roleNames = targetToRolenames.get(targetXmiid);
                if (roleNames == null) {
                    roleNames = new HashSet<String>();
                    roleNames.add(relationName);
                    targetToRolenames.put(targetXmiid, roleNames);
                } else {
                    roleNames.add(relationName);
                }
            }
        }

        public void setPreserveCompatibleTypesOfs(boolean preserveCompatibleTypesOfs) {
            _preserveCompatibleTypesOfs = preserveCompatibleTypesOfs;
        }

        public IDeltaModelReplaceTransformationTypeOfContainerProvider.AdditionalArtifactsContainer getAdditionalArtifactsContainer() {
            return _additionalArtifactsContainer;
        }

        public void setAdditionalArtifactsContainer(IDeltaModelReplaceTransformationTypeOfContainerProvider.AdditionalArtifactsContainer additionalArtifactsContainer) {

            this._additionalArtifactsContainer = additionalArtifactsContainer;
        }

        public boolean isHeadReplaceFromPredecessor() {
            return _headReplaceFromPredecessor;
        }

        public void setHeadReplace(boolean isHeadReplaceFromPredecessor) {
            this._headReplaceFromPredecessor = isHeadReplaceFromPredecessor;
        }

        public MDFObject getBaseObjectToRevert() {
            return _baseObjectToRevert;
        }

        public void setBaseObjectToRevert(MDFObject baseObjectToRevert) {
            this._baseObjectToRevert = baseObjectToRevert;
        }
        
        public Set<TypeLocalizationCandidate> getTypeLocalizationCandidates() {
           return this._typeLocalizationCandidates;
        }
    }

    /**
     * Caches whether a relation end is type-of-like or forced, in an LRU cache of 2000 entries
     * keyed by package, class name and relation.
     */
    public static final class TypeOfOrForcedAssociationChecker {
        
        private LRUCache<AssociationCacheKey, Boolean> _typeOfOrForcedAssociationEndCache = new LRUCache<>(2000);
        public boolean isTypeOfOrForcedAssociationEnd(MDFOutermostPackage outermostPackage, String mdfClassName, String shortRelName) {
            // This overload resolves the class from its local name through the bridge and builds
            // the key from that local name.
            return _typeOfOrForcedAssociationEndCache.computeIfAbsent(new AssociationCacheKey(outermostPackage, mdfClassName, shortRelName), (key) -> {
                MDFClass<? extends MDFObject> mdfClass = resolveMDFClassFromName(outermostPackage, mdfClassName);
                return isTypeOfLikeOrForced(mdfClass.mdfGetRelationInfo(shortRelName));
            });
        }

        private MDFClass<? extends MDFObject> resolveMDFClassFromName(MDFOutermostPackage outermostPackage, String mdfClassName) {
            IModelBridge<MDFObject, Object, Object, Object> bridge = outermostPackage.getBridge();
            Class<? extends MDFObject> classFromLocalName = bridge.getClassFromLocalName(mdfClassName).asSubclass(MDFObject.class);
            MDFClass<? extends MDFObject> mdfClass = outermostPackage.getMetaObjectProxyFromInterface(classFromLocalName);
            return mdfClass;
        }

        public boolean isTypeOfOrForcedAssociationEnd(MDFClass<? extends MDFObject> mdfClass, String relationName) {
            // This overload builds the key from the qualified MOF name rather than a local name.
            return _typeOfOrForcedAssociationEndCache.computeIfAbsent(new AssociationCacheKey(mdfClass.mdfGetOutermostPackage(), mdfClass.mdfGetQualifiedMofName(), relationName), (key) -> {
              return isTypeOfLikeOrForced(mdfClass.mdfGetRelationInfo(relationName));  
            });
        }

        private static boolean isTypeOfLikeOrForced(final MDFRelationInfo info) {
            // True as soon as one end tag is FORCE_COPY_CONTEXT or belongs to
            // TYPEOF_OR_TYPEOF_LIKE.
            for (Object tagObject : info.getAssociationEndTags()) {
                MDFTag tag = (MDFTag) tagObject;
                if (MDFTag.FORCE_COPY_CONTEXT == tag || MDFTag.TYPEOF_OR_TYPEOF_LIKE.contains(tag)) {
                    return true;
                }
            }
            return false;
        }
    }
    
}
