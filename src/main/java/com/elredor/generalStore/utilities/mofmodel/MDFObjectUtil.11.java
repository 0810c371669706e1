package com.elredor.generalStore.utilities.mofmodel;

import aquintos.core.mm.container.MContainer;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.log.Log;
import aquintos.mdf.scope.MDFScopeRoot;
import aquintos.mmregistry.IMetamodelIdentifier;
import aquintos.modelbridge.IBridgeFactory;
import aquintos.utilities.service.IShortTermedServiceUse;
import aquintos.utilities.service.MandatoryOSGiServiceUse;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.vector.annotations.obfuscation.Keep;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedSVNString;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.internal.proxies.IMDFObjectProxyBuilder;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;
import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;
import vi.mdf.nodsl.modeling.util.ModelUtil;
import vi.mdf.nodsl.modeling.util.deletion.IMDFDeletion;
import vi.mdf.nodsl.modeling.util.scope.IScopeDefinitionService;

@Keep
public class MDFObjectUtil {

	interface IAttributeSetter {
		void setAttribute(ISetterConfiguration configuration);
	}

	interface IRelationSetter {
		void setRelation(RelationSetterConfiguraiton configuration) throws MDFLocalTypeChangeException;
	}

	interface ISetterConfiguration {
		MDFObject getSource();

		MDFObject getTarget();

		MDFFeatureInfo getFeature();

		Object getValue();

		void setSource(MDFObject artifact);

		void setTarget(MDFObject artifact);

		void setFeature(MDFFeatureInfo featureInfo);

		void setValue(Object value);
	}

	public static MDFOutermostPackage clonePartialModel(Collection<MDFObject> rootArtifacts,
			MDFOutermostPackage targetPackage, IMDFObjectProxyBuilder proxyBuilder, Predicate<? super MDFObject> filter) {
		return clonePartialModel(rootArtifacts, targetPackage, proxyBuilder, filter, true);

	}

	@SneakyThrows
	public static MDFOutermostPackage clonePartialModel(Collection<MDFObject> rootArtifacts,
			MDFOutermostPackage targetPackage, IMDFObjectProxyBuilder proxyBuilder, Predicate<? super MDFObject> filter,
			boolean withChilds) {
		// rootArtifacts must not be empty, or next() throws. The source package comes from the
		// first root only, so all roots are expected to share one package.
		MDFOutermostPackage sourceMop = rootArtifacts.iterator().next().mdfGetOutermostPackage();
		MDFOutermostPackage destinationMop = targetPackage;
		if (destinationMop == null) {
			destinationMop = createEmptyOutermostPackage(sourceMop.getBridge().getMetamodelIdentifier());
		}
		final Collection<MDFObject> allChilds;
		if (withChilds) {
			// Overlapping subtrees collapse into one set. The filter is applied only on this
			// branch; without children the roots are cloned unfiltered.
			allChilds = rootArtifacts.stream().flatMap(MDFObject::subtree).filter(filter).collect(Collectors.toSet());
		} else {
			allChilds = rootArtifacts;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Both scopes stay open across the write and the read. Try-with-resources closes the
		// flushing scope first, then the merging one, before the package is returned.
		try (MDFAutoCloseable newTransaction = ((IInternalMDFOutermostPackage)destinationMop).execWithIsMerging()) {
			try (MDFAutoCloseable flushScopeTransaction = ((IInternalMDFOutermostPackage)destinationMop)
					.execWithDisabledFlushingRichTexts()) {
				// serialize the selected artifacts and read them back into the destination package
				writeCloneModel(sourceMop, baos, allChilds);
				// The whole serialized selection is held in memory between the write and the read.
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				readCloneModel(proxyBuilder, destinationMop, bais);
				return destinationMop;
			}
		}
	}

	@SneakyThrows
	private static void writeCloneModel(MDFOutermostPackage mop, OutputStream os, Collection<MDFObject> allChilds) {
		try (ObjectOutputStream outputStream = new ObjectOutputStream(os)) {
			SerializationConfiguration serializationEnvironment = new SerializationConfiguration();
			// Only the selected artifacts are written, in reduced form and without proxies. Rich
			// text is force-loaded so its content reaches the stream.
			serializationEnvironment.setSerializeProxies(false);
			serializationEnvironment.setArtifactsToSave(allChilds);
			serializationEnvironment.setReducedMode(true);
			// Every artifact gets the same proxy type.
			serializationEnvironment.setProxyTypeProvider((artifact) -> {
				return 4;
			});
			serializationEnvironment.setForceLoadingRichText(true);
			((IInternalMDFOutermostPackage)mop).writeModel(outputStream, serializationEnvironment);
		} catch (IOException e) {
			// A write failure is logged and rethrown unchecked, so no read is attempted.
			Log.logException("", e, new Object[0]);
			throw new UncheckedIOException(e);
		}
	}

	@SneakyThrows
	private static void readCloneModel(IMDFObjectProxyBuilder proxyBuilder, MDFOutermostPackage mop,
			InputStream is) {
		SerializationConfiguration serializationEnvironment = new SerializationConfiguration();
		serializationEnvironment.setProxyCreator(proxyBuilder);
		// References to artifacts absent from the stream are rebuilt as proxies by proxyBuilder.
		serializationEnvironment.setGenerateProxiesForMissingArtifacts(true);
		IInternalMDFOutermostPackage imop = (IInternalMDFOutermostPackage)mop;

		try (ObjectInputStream objectInputStream = new ObjectInputStream(is)) {
			try (MDFAutoCloseable operation = imop.operation()) {
				imop.readModel(objectInputStream, null, serializationEnvironment, new NullProgressMonitor());
			}
		} catch (IOException | ClassNotFoundException | MDFIncorrectSerializationException e) {
			Log.logException("", e, new Object[0]);
		}

	}

	@SneakyThrows
	public static MDFOutermostPackage createEmptyOutermostPackage(IMetamodelIdentifier typeId) {
		// The service use is closed once the bridge exists; the returned package outlives it.
		try (IShortTermedServiceUse<IBridgeFactory> usage = new MandatoryOSGiServiceUse(MDFObjectUtil.class,
				IBridgeFactory.class)) {
			IModelBridge<?, ?, ?, ?> bridge = ((IBridgeFactory)usage.getService()).createWithNoContents(typeId);
			return (IInternalMDFOutermostPackage)bridge.getGenericExtend();
		}
	}

	public static Collection<MDFObject> getMDFObjectsForXMIIDs(MDFOutermostPackage mop,
			Collection<String> artifactIDs) {
		// IDs with no element are skipped silently, and duplicate IDs collapse, so the result can
		// be smaller than the input.
		Collection<MDFObject> artifacts = new HashSet<>(artifactIDs.size());

		for (String xmiid : artifactIDs) {
			MDFObject elementByXmiId = mop.getElementByXmiId(xmiid);
			if (elementByXmiId != null) {
				artifacts.add(elementByXmiId);
			}
		}

		return artifacts;
	}

	public static boolean attributeOfObjectSupportsNonSetState(MDFObject representedObject, String attributeID) {
		if (representedObject != null) {
			MDFAttributeInfo attributeInfo = null;

			// An unknown attribute makes this throw, which is treated as "cannot be unset".
			try {
				attributeInfo = representedObject.mdfGetClass().mdfGetAttributeInfo(attributeID);
			} catch (IllegalArgumentException e) {
				// the class has no such attribute
			}

			if (attributeInfo != null) {
				return representedObject.mdfCanValueBeNotSet(attributeID);
			}
		}

		return false;
	}

	@Deprecated
	public static boolean isInitialAttributeValue(MDFObject mdfObject, String attributeName, Object value) {
		Object initialValue = mdfObject.mdfGetInitialValue(attributeName);
		// When there is no initial value, an empty string counts as initial; otherwise plain
		// equality decides.
		return initialValue == null && "".equals(value) ? true : Objects.equals(value, initialValue);
	}

	public static MDFOutermostPackage getOutermostPackage(Collection<MDFObject> mdfObjects) {
		// Only the first element is consulted. An empty collection yields null.
		return mdfObjects.isEmpty() ? null : ((MDFObject)mdfObjects.iterator().next()).mdfGetOutermostPackage();
	}

	public static boolean isPresent(MDFObject artifact) {
		return artifact == null ? false : !artifact.mdfIsRemoved();
	}

	/**
	 * True only for a checked-in artifact without requires-shared-lock relations. That case with
	 * such relations logs a warning.
	 */
	public static boolean isCheckedInWithoutRequiresSharedLockRelations(MDFObject object) {
		if (!object.mdfIsCheckedOut()) {
			if (!isRequiresSharedLockArtifact(object)) {
				return true;
			} else {

				Log.warning(
						"Foreign shared lock on a checked-in artifact {0} with xmiid {1} and type {2}. This artifact has requires shared lock relations. So a checkin may not be allowed",
						new Object[] { object.mdfGetName(), object.mdfGetXMIID(), object.mdfGetQualifiedType() });
				return false;
			}
		} else {
			return false;
		}
	}

	public static boolean isRequiresSharedLockArtifact(MDFObject object) {
		// A null or empty relation collection both count as none.
		return object.mdfGetRequiresSharedLockRelations() != null
				&& !object.mdfGetRequiresSharedLockRelations().isEmpty();
	}

	private static void logMissingArtifactInListIfNecessary(int idx, MDFObject objectInList, MDFObject objectToReplace,
			String relationName) {
		// A negative index means objectToReplace was not found in the list. Only then is an error
		// logged and the model integrity check run.
		if (idx < 0) {
			String deletedObject = Messages.getString("MDFObjectUtil.deletedArtifact");
			String objectInListUUID = isPresent(objectInList) ? objectInList.getUUID() : deletedObject;
			String objectInListXMIID = isPresent(objectInList) ? objectInList.getXMIID() : deletedObject;
			String objectToReplaceUUID = isPresent(objectToReplace) ? objectToReplace.getUUID() : deletedObject;
			String objectToReplaceXMIID = isPresent(objectToReplace) ? objectToReplace.getXMIID() : deletedObject;
			String errorMessage = Messages.getString("MDFObjectUtil.missingArtifactInRelation", objectInListUUID,
					objectInListXMIID, objectToReplaceUUID, objectToReplaceXMIID, relationName);
			Log.errorMessage(errorMessage, new Object[0]);
			ModelUtil.checkModelIntegrity(objectInList.mdfGetOutermostPackage());
		}
	}

	public static void traceMdfObjects(String headInfo, Collection<?> mdfObjects) {
		// The count is appended right after headInfo. Non-MDFObject entries are counted but not
		// listed.
		println("Trace-MDF-Objects - " + headInfo + mdfObjects.size());
		List<String> objectStrings = new ArrayList<>();

		for (Object mdfObject : mdfObjects) {
			if (mdfObject instanceof MDFObject) {
				objectStrings.add(((MDFObject)mdfObject).mdfGetClass().mdfGetMofName() + " " + mdfObject.toString());
			}
		}

		// Sorted so the trace order does not depend on collection iteration order.
		Collections.sort(objectStrings);

		for (String objectString : objectStrings) {
			println("- " + objectString);
		}

	}

	private static void println(String msg) {
		Log.getOriginalSystemOut().println(msg);
	}

	public static Collection<MDFObject> getMultipleRoots(MDFObject mdfObject) {
		Collection<? extends MDFObject> allRoots = mdfObject.mdfGetOutermostPackage().getRoots();
		// Keeps every root of the package that is not a model root.
		List<MDFObject> multipleRoots = (List)allRoots.stream()
				.filter((containerRoot) -> {
					return !containerRoot.mdfIsModelRoot();
				}).collect(Collectors.toList());
		return multipleRoots;
	}

	public static boolean isMarkerAttribute(MDFObject mdfObject, String attributeName) {
		MDFAttributeInfo mdfGetAttributeInfo = getAttributeInfoSafely(mdfObject, attributeName);
		// A missing attribute counts as not a marker.
		if (mdfGetAttributeInfo != null && mdfGetAttributeInfo.isMarkerAttribute()) {
			return true;
		} else {
			return false;
		}
	}

	@SneakyThrows
	public static void loadAllIntoTemporaryScope(MDFOutermostPackage moduleToLoadInto, Collection<String> artifactsToLoad,
			IProgressMonitor progressMonitor) {
		// Duplicate XMI IDs yield one scope root each.
		Set<MDFScopeRoot> newScopeRoots = (Set)artifactsToLoad.stream()
				.map((xmiid) -> {
					return new MDFScopeRoot("", xmiid, true);
				})
				.collect(Collectors.toSet());

		try (IShortTermedServiceUse<IScopeDefinitionService> serviceUsage = new MandatoryOSGiServiceUse(
				moduleToLoadInto.getClass(), IScopeDefinitionService.class)) {
			IScopeDefinitionService scopeService = (IScopeDefinitionService)serviceUsage.getService();
			scopeService.addScopeRootsTemporary(moduleToLoadInto, newScopeRoots, false, progressMonitor);
		}
	}

	public static String getPrimaryLocaleString(Object objValue, MDFOutermostPackage mop) {
		Object objStringValue = objValue;
		if (objValue instanceof IMDFLocalized) {
			IMDFLocalized localizedString = (IMDFLocalized)objStringValue;
			// Localized values resolve to the package's primary locale; anything else is passed on
			// unchanged.
			objStringValue = localizedString.getValue(mop.getPrimaryLocale());
		}

		String value = getStringValue(objStringValue);
		return value;
	}

	public static String getSvnString(MDFObject ob, String attributeName) {
		if (ob != null && attributeName != null) {
			// Unlike attributeOfObjectSupportsNonSetState, an unknown attribute name is not caught
			// here.
			MDFAttributeInfo attInfo = ob.mdfGetClass().mdfGetAttributeInfo(attributeName);
			return getSvnString(ob, attInfo);
		} else {
			return null;
		}
	}

	public static String getSvnString(MDFObject ob, MDFAttributeInfo attInfo) {
		if (ob != null && attInfo != null) {
			Object value = ((InternalMDFObject)ob).mdfGetValueObject(attInfo);
			if (value == null) {
				return null;
			} else if (value instanceof IMDFLocalizedSVNString) {
				IMDFLocalizedSVNString lsvn = (IMDFLocalizedSVNString)value;
				// An SVN-localized string is rendered in its own SVN locale.
				return lsvn.toString(lsvn.getSvnLocale());
			} else {
				return value.toString();
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the value held before the write.
	 */
	public static Object setSvnValue(MDFObject ob, String attributeName, Object val) {
		if (ob != null && attributeName != null) {
			MDFAttributeInfo attInfo = ob.mdfGetClass().mdfGetAttributeInfo(attributeName);
			Object value = ((InternalMDFObject)ob).mdfGetValueObject(attInfo);
			// For an SVN-localized old value, the locale is taken from the new value when it is
			// SVN-localized, else from the old value.
			if (value instanceof IMDFLocalizedSVNString) {
				Locale locale = null;
				if (val instanceof IMDFLocalizedSVNString) {
					locale = ((IMDFLocalizedSVNString)val).getSvnLocale();
				} else {
					locale = ((IMDFLocalizedSVNString)value).getSvnLocale();
				}

				((InternalMDFObject)ob).mdfSetValue(attributeName, val, locale);
			} else {
				ob.mdfSetValue(attributeName, val);
			}

			return value;
		} else {
			return null;
		}
	}

	public static IMDFDeletion getDeletionHelper() {
		return MDFLegacyUtilActivator.getDefault().getMDFDeletion();
	}

	/**
	 * Keeps, per artifact, the topmost ancestor reached while every step stays inside the
	 * collection. Example: A contains B contains C, input {B, C}. C climbs to B, whose parent A is
	 * outside, so B is kept; B also yields B; result {B}. An artifact whose chain reaches a
	 * composite root entirely inside the input adds nothing.
	 */
	public static <T extends MDFObject> Set<MDFObject> extractCommonParents(Collection<T> artifacts) {
		Set<MDFObject> extractedCommonParents = new LinkedHashSet<>();

		for (T t_Result : artifacts) {
			MDFObject parent = t_Result.refImmediateComposite();
			MDFObject aChild = t_Result;

			while (parent != null) {
				if (!artifacts.contains(parent)) {
					extractedCommonParents.add(aChild);
					break;
				}

				aChild = parent;
				parent = parent.refImmediateComposite();
			}
		}

		return extractedCommonParents;
	}

	public static Set<String> convertToVersionIds(Collection<? extends MDFObject> idsToCheckin) {
		Set<String> versionIdsToCheckin = new HashSet<>();

		for (MDFObject refObject : idsToCheckin) {
			// Removed artifacts are skipped. Artifacts in the same container share one version ID.
			if (!refObject.mdfIsRemoved()) {
				MDFObject root = refObject.mdfGetMDFContainer().mdfGetRoot();
				versionIdsToCheckin.add(root.mdfGetVersionID());
			}
		}

		return versionIdsToCheckin;
	}

	public static boolean isNameOfNameAttribute(MDFObject artifact, String attributeName) {
		MDFAttributeInfo nameAttr = artifact.mdfGetClass().mdfGetNameAttribute();
		// A class without a name attribute never matches.
		return nameAttr == null ? false : nameAttr.getName().equals(attributeName);
	}

	public static boolean hasReuseInOtherContext(MDFObject object) {
		if (object.mdfIsMDFContainerRoot() && isReUsed(object) && hasContainerType(object)) {
			MContainer<?> myMContainer = object.mdfGetMDFContainer();
			// Walks the instances of this container's type. The first one that is neither this
			// container nor in the same context makes the result true; running out makes it false.
			Iterator instanceIterator = myMContainer.mdfGetContainerType().mdfGetInstances().iterator();

			MContainerInstance otherContainer;
			do {
				if (!instanceIterator.hasNext()) {
					return false;
				}

				otherContainer = (MContainerInstance)instanceIterator.next();
			} while (myMContainer.equals(otherContainer)
					|| isInSameContext(object, (MDFObject)otherContainer.mdfGetRoot()));

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Null both when the feature is missing and when it is not a relation.
	 */
	public static MDFRelationInfo getRelationInfoIfExists(MDFObject sourceArtifact, String relationName) {
		MDFFeatureInfo mdfGetFeatureInfoIfFeatureExists = sourceArtifact.mdfGetClass()
				.mdfGetFeatureInfoIfFeatureExists(relationName);
		if (mdfGetFeatureInfoIfFeatureExists instanceof MDFRelationInfo) {
			return (MDFRelationInfo)mdfGetFeatureInfoIfFeatureExists;
		} else {
			return null;
		}
	}

	/**
	 * False for removed artifacts, artifacts without a container, and containers without a type.
	 */
	private static boolean hasContainerType(MDFObject object) {
		if (object.mdfIsRemoved()) {
			return false;
		} else {
			MContainer<?> mdfGetMDFContainer = object.mdfGetMDFContainer();
			if (mdfGetMDFContainer == null) {
				return false;
			} else {
				MContainerType<?> mdfGetContainerType = mdfGetMDFContainer.mdfGetContainerType();
				if (mdfGetContainerType != null) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
}
