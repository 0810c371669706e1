package com.elredor.generalStore.utilities.mofmodel;
import aquintos.log.Log;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mmregistry.IMetamodelIdentifier;
import aquintos.modelbridge.BridgeFactoryHelper;
import aquintos.utilities.Pair;
import aquintos.utilities.status.ResultStatus;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.IModelBridge;
import com.vector.annotations.obfuscation.Keep;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Classifier;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefObject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.CloneEnvironment;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.IAssociationFilter;
import vi.mdf.nodsl.modeling.util.clone.DefaultProxyRelationCallback;

@SuppressWarnings("restriction")
@Keep
public class MDFObjectUtil {

	/**
	 * Delegates with class-based creation and no feature mapping.
	 */
	@Deprecated
	public static MDFObject replaceClassifier(MDFObject sourceElement, Class<? extends MDFObject> theClassifier, boolean reattachToParent, Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent, boolean handleReUses, boolean preserveChildren) throws MDFLocalTypeChangeException {
		return replaceClassifier(sourceElement, theClassifier, IMDFObjectCreatorReplaceClassifier.byClass(), reattachToParent, replacementToNewParent, handleReUses, preserveChildren, null);
	}
	
	@Deprecated
	public static MDFObject replaceClassifier(MDFObject sourceElement, Class<? extends MDFObject> theClassifier, boolean reattachToParent, Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent) throws MDFLocalTypeChangeException {
		return replaceClassifier(sourceElement, theClassifier, IMDFObjectCreatorReplaceClassifier.byClass(), reattachToParent, replacementToNewParent, true, false, null);
	}
	
	@Deprecated
	public static MDFObject replaceClassifier(MDFObject sourceElement, Class<? extends MDFObject> theClassifier, boolean reattachToParent, Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent, Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping) throws MDFLocalTypeChangeException {
		return replaceClassifier(sourceElement, theClassifier, IMDFObjectCreatorReplaceClassifier.byClass(), reattachToParent, replacementToNewParent, true, false, featureInfosMapping);
	}
	
	/**
	 * No replacement map and no reuse handling; children are not preserved.
	 */
	public static MDFObject replaceClassifier(MDFObject elementToReplaceClassifier, Class<? extends MDFObject> targetClassifier, boolean reattachToParent) throws MDFLocalTypeChangeException {
		return replaceClassifier(elementToReplaceClassifier, targetClassifier, IMDFObjectCreatorReplaceClassifier.byClass(), reattachToParent, Collections.<MDFObject, Pair<String, MDFObject>>emptyMap(), false, false, null);
	}
	
	/**
	 * A null element, or a type the bridge cannot create, gives null; creation failures are only
	 * logged.
	 */
	public static MDFObject copyElement(MDFObject element) {
		MDFObject clone = null;
		if (element != null) {
			String classifier = element.mdfGetQualifiedType();

			IModelBridge<MDFObject, ?, ?, ?> bridge = (IModelBridge<MDFObject, ?, ?, ?>) element.mdfGetOutermostPackage().getBridge();
			try {
				clone = bridge.createMDFObjectByName(classifier);
			} catch (GModelBridgeException e) {
				Log.errorMessage("Could not create element of type {0}", classifier);
			}
			if(clone != null) {
				// The copy gets a new UUID and XMI id, so it never shares identity with the
				// source.
				clone.mdfSetUUID(UUIDFactory.createUUID());
				clone.mdfGenXmiId();
				MDFObjectUtil.copyAllPossibleAttributes(clone, element);
				copyAllPossibleRelations(clone, element, false);
			}
		}
		return clone;
	}

	public static IStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject) {
		return mergeObjects(survivingObject, deletedObject, null);
	}

	private static MultiStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject, MultiStatus multiStatus) {
		return mergeObjects(survivingObject, deletedObject, multiStatus, true);
	}

	public static MultiStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject, MultiStatus multiStatus, boolean checkClassifier) {
		return mergeObjects(survivingObject, deletedObject, multiStatus, checkClassifier, false);
	}

	public static MultiStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject, MultiStatus multiStatus, boolean checkClassifier, boolean forceAttributeCopy) {
		MultiStatus status = multiStatus;

		// Callers may pass null to get a fresh status. Recursive merges pass the same instance on,
		// so every nested warning or cancel collects in one MultiStatus.
		if (status == null) {
			status = new MultiStatus("vi.mdf.nodsl.modeling.legacy.util", IStatus.OK, Messages.getString("MDFObjectUtil.merge.multiStatus.message"), null); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// This is true when the two objects have different types, and a true value cancels the
		// merge. When checkClassifier is false it is cleared, so objects of different types can
		// still be merged.
		boolean checkSameClassifier = !MDFObjectUtil.getTypeClass(survivingObject).equals(MDFObjectUtil.getTypeClass(deletedObject));
		if (!checkClassifier) {
			checkSameClassifier = false;
		}

		// The merge only runs for two distinct objects. Merging an object with itself, or with one
		// of another type while the check is on, adds a CANCEL entry and leaves the model
		// unchanged.
		if (!checkSameClassifier && !survivingObject.equals(deletedObject)) {
			// Single-valued child ends are merged first, before attributes and relations are
			// copied and the deleted object is removed. Each recursive call always checks the type
			// and never forces attribute copies, whatever this caller passed.
			List<AssociationEnd> childrensAssociationEnd = getAvailableChildrensAssociationEnd(MDFObjectUtil.getTypeClass(survivingObject));
			for (AssociationEnd associationEnd : childrensAssociationEnd) {
				int upper = associationEnd.getMultiplicity().getUpper();
				if (upper == 1) {
					MDFObject value1 = (MDFObject) survivingObject.mdfGetValue(associationEnd.getName());
					if (value1 != null) {
						MDFObject value2 = (MDFObject) deletedObject.mdfGetValue(associationEnd.getName());
						if (value2 != null) {
							if (!value1.equals(value2)) {
								status = mergeObjects(value1, value2, status);
							}
						}
					}
				}
			}
			copyAllPossibleAttributes(survivingObject, deletedObject, forceAttributeCopy);
			copyAllPossibleRelations(survivingObject, deletedObject, true, false, true);
			// The delete is skipped when the object is already removed, so it is never deleted
			// twice.
			if (!deletedObject.mdfIsRemoved()) {

				// If the object is protected, the delete fails and only a WARNING is added.
				// Attributes and relations already copied onto the surviving object stay in place,
				// so the merge is partial.
				try{
					deletedObject.mdfDeleteInContext();
				} catch (GIllegalModelAccessException imae) {

					String message = Messages.getString("MDFObjectUtil.mergeAborted.notModifyable.message", //$NON-NLS-1$
							imae.getProtectedObjectInfo().getUUID(), imae.getProtectedObjectInfo().getMofClassName());
					Log.errorMessage(message, imae.getProtectedObjectInfo());
					MDFObject protectedObject = survivingObject.mdfGetOutermostPackage().getElementByUUID(imae.getProtectedObjectInfo().getUUID());

					status.add(new ResultStatus(IStatus.WARNING, "vi.mdf.nodsl.modeling.legacy.util", message, imae, protectedObject)); //$NON-NLS-1$
				}
			}
			return status;
		}

		status.add(new Status(IStatus.CANCEL, "vi.mdf.nodsl.modeling.legacy.util", //$NON-NLS-1$
				Messages.getString("MDFObjectUtil.mergeCancelled.message", survivingObject.getUUID(), deletedObject.getUUID()))); //$NON-NLS-1$

		return status;
	}

	public static IStatus mergeReusedObjects(MDFObject survivingObject, MDFObject deletedObject) {
		return mergeReusedObjects(survivingObject, deletedObject, null, true);
	}

	private static MultiStatus mergeReusedObjects(MDFObject survivingObject, MDFObject deletedObject, MultiStatus multiStatus, boolean checkClassifier) {
		try {
			// Objects that are not reuses of each other are merged the plain way, without disabled
			// sync containers or callbacks, and without forced attribute copies.
			if (!survivingObject.isReuseOf(deletedObject)) {
				return mergeObjects(survivingObject, deletedObject, multiStatus, checkClassifier);
			}

			MultiStatus status = multiStatus;

			if (status == null) {
				status = new MultiStatus("vi.mdf.nodsl.modeling.legacy.util", IStatus.OK, Messages.getString("MDFObjectUtil.merge.multiStatus.message"),//$NON-NLS-1$ //$NON-NLS-2$
						null);
			}

			// This is the same type rule as in mergeObjects: true means the types differ and the
			// merge is cancelled, unless checkClassifier is false.
			boolean checkSameClassifier = !MDFObjectUtil.getTypeClass(survivingObject).equals(MDFObjectUtil.getTypeClass(deletedObject));
			if (!checkClassifier) {
				checkSameClassifier = false;
			}

			if (!checkSameClassifier && !survivingObject.equals(deletedObject)) {

				// Container syncing and feature-change callbacks stay disabled for the whole
				// merge, including nested merges. Both are re-enabled when the try block exits,
				// even on an exception.
				try (MDFAutoCloseable disabledStructuredSyncCheck = ((IInternalMDFOutermostPackage) survivingObject.mdfGetOutermostPackage())
						.execWithDisabledSyncContainers();
						MDFAutoCloseable disabledModelChangeStrategies = ((IInternalMDFOutermostPackage) survivingObject.mdfGetOutermostPackage())
								.execWithDisabledFeatureChangeCallbacks();) {
					List<AssociationEnd> childrensAssociationEnd = getAvailableChildrensAssociationEnd(MDFObjectUtil.getTypeClass(survivingObject));
					for (AssociationEnd associationEnd : childrensAssociationEnd) {
						int upper = associationEnd.getMultiplicity().getUpper();
						if (upper == 1) {
							Object value1 = survivingObject.mdfGetValue(associationEnd.getName());
							if (value1 instanceof MDFObject) {
								Object value2 = deletedObject.mdfGetValue(associationEnd.getName());
								if (value2 instanceof MDFObject) {
									if (!value1.equals(value2)) {
										status = mergeReusedObjects((MDFObject) value1, (MDFObject) value2, status, checkClassifier);
									}
								}
							}
						} else {
							Object value1 = survivingObject.mdfGetValue(associationEnd.getName());
							if (value1 instanceof Collection<?>) {
								Object value2 = deletedObject.mdfGetValue(associationEnd.getName());
								if (value2 instanceof Collection<?>) {
									// Both collections are copied before looping, because the
									// merges below change the live collections while iterating.
									for (Object object : new ArrayList<Object>((Collection<Object>) value1)) {
										for (Object object2 : new ArrayList<Object>((Collection<Object>) value2)) {
											// Elements removed by an earlier merge in this loop
											// are skipped. Every pair is compared, so the cost
											// grows with the product of the two sizes.
											if (object instanceof MDFObject && object2 instanceof MDFObject && !((MDFObject) object).mdfIsRemoved()
													&& !((MDFObject) object2).mdfIsRemoved()
													&& !object.equals(object2)) {
												boolean mdfIsMDFContainerRoot = ((MDFObject) object).mdfIsMDFContainerRoot();
												// Container roots that are reuses go through the
												// reuse merge again. Any other pair is merged only
												// when its composed UUIDs share both the version ID
												// and the local reuse sequence.
												if (mdfIsMDFContainerRoot && ((MDFObject) object).isReuseOf((MDFObject) object2)) {
													status = mergeReusedObjects((MDFObject) object, (MDFObject) object2, status, checkClassifier);
												} else {
													ComposedUUID parsedUUID1 = ComposedUUIDParser.parseComposedUUID(((MDFObject) object).getUUID());
													ComposedUUID parsedUUID2 = ComposedUUIDParser.parseComposedUUID(((MDFObject) object2).getUUID());
													if (Objects.equals(parsedUUID1.getVersionID(), parsedUUID2.getVersionID()) && Objects.equals(parsedUUID1.getLocalReuseSequence(), parsedUUID2.getLocalReuseSequence())) {
														status = mergeObjects((MDFObject) object, (MDFObject) object2, status, checkClassifier);
													}
												}
											}
										}
									}
								}
							}
						}
					}
					copyAllPossibleAttributes(survivingObject, deletedObject);
					copyAllPossibleRelations(survivingObject, deletedObject, true, false, false);
					if (!deletedObject.mdfIsRemoved()) {
						try{
							deletedObject.mdfDeleteInContext();
						} catch (GIllegalModelAccessException imae) {
							
							String message = Messages.getString("MDFObjectUtil.mergeAborted.notModifyable.message", //$NON-NLS-1$
									imae.getProtectedObjectInfo().getUUID(), imae.getProtectedObjectInfo().getMofClassName());
							Log.errorMessage(message, imae.getProtectedObjectInfo());
							MDFObject protectedObject = survivingObject.mdfGetOutermostPackage().getElementByUUID(imae.getProtectedObjectInfo().getUUID());

							status.add(new ResultStatus(IStatus.WARNING, "vi.mdf.nodsl.modeling.legacy.util", message, imae, protectedObject)); //$NON-NLS-1$
						}
					}
				}
				return status;
			}

			status.add(new Status(IStatus.CANCEL, "vi.mdf.nodsl.modeling.legacy.util", Messages.getString("MDFObjectUtil.mergeCancelled.message",//$NON-NLS-1$ //$NON-NLS-2$
					survivingObject.getUUID(), deletedObject.getUUID())));

			return status;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	/**
	 * This climbs composites up to the top-level element. An element with no composite is returned
	 * as it is.
	 */
	public static MDFObject getRootOfModel(MDFObject element) {
		MDFObject returnElement = element;
		MDFObject parent = element.refImmediateComposite();
		while (parent != null) {
			returnElement = parent;
			parent = returnElement.refImmediateComposite();
		}
		return returnElement;
	}

	public static MDFOutermostPackage getTemporaryOutermostPackage(MDFOutermostPackage outermost) {
		IMetamodelIdentifier metamodelIdentifier = outermost.getModelBridge().getMetamodelIdentifier();
		// The new bridge is created for the same metamodel as the given package. Its generic
		// extent is returned as a separate package from the one passed in.
		BundleContext bundleContext = FrameworkUtil.getBundle(MDFObjectUtil.class).getBundleContext();
		IMDFModelBridge<?, ?, ?> bridge = (IMDFModelBridge<?, ?, ?>) BridgeFactoryHelper.createBridge(bundleContext, metamodelIdentifier);

		// The bridge factory is released right after the bridge is created; only the bridge itself
		// is used afterwards.
		BridgeFactoryHelper.releaseBridgeFactory(bundleContext);
		return bridge.getGenericExtend();

	}

	/**
	 * Returns the set of dependent child mdf element (these which must be not be reused if their parent is reused)
	 * recursively
	 *
	 * @param parent :
	 *            The element from which on the method search for childs.
	 * @return Set<MDFObject> : the found childs.
	 */
	public static Set<MDFObject> getDependentChildrenRecursivly(MDFObject parent) {
		// A container root is left out together with its whole subtree, because recursion stops
		// there. The parent itself is never in the result.
		Set<MDFObject> result = new HashSet<>();

		for (MDFObject child : parent.mdfGetElementContents()) {
			if (!child.mdfIsMDFContainerRoot()) {
				result.add(child);
				result.addAll(getDependentChildrenRecursivly(child));
			}
		}

		return result;
	}

	/**
	 * The result has the same length and order as getEnumValues, holding the NLS name of each
	 * value.
	 */
	public static String[] getNLSEnumValues(EnumerationType enumType) {
		String[] values = getEnumValues(enumType);
		String[] nlsValues = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			nlsValues[i] = enumType.refNLSName(value);
		}
		return nlsValues;
	}

	public static Collection<Classifier> getAllSuperClasses(RefObject element) {

		Classifier metaClass = (Classifier) element.refMetaObject();

		return getAllSuperClasses(metaClass);
	}

	public static Collection<Classifier> getAllSuperClasses(Classifier classifier) {

		// The classifier itself is part of the result. Supertypes reached along several paths
		// appear once, but their branches are walked again each time.
		Set<Classifier> resultSet = new HashSet<Classifier>(50);
		getAllSuperClasses(resultSet, classifier);
		return resultSet;
	}

	public static Map<Classifier, Set<Classifier>> getAllSuperClasses(Collection<Classifier> classifier) {

		Map<Classifier, Set<Classifier>> resultSet = new HashMap<Classifier, Set<Classifier>>();

		for (Iterator<Classifier> iter = classifier.iterator(); iter.hasNext();) {
			Classifier clazz = iter.next();
			// The per-call set is thrown away; only the map is filled and returned, one entry per
			// classifier with its full closure.
			getAllSuperClasses(resultSet, new HashSet(), clazz);
		}

		return resultSet;
	}

	/**
	 * Memoized: each classifier's closure, itself included, is computed once and then reused by
	 * every subclass that reaches it.
	 */
	private static void getAllSuperClasses(Map<Classifier, Set<Classifier>> resultMap, Set<Classifier> results,
			Classifier classifier) {
		if (resultMap.containsKey(classifier)) {
			results.addAll(resultMap.get(classifier));
			return;
		}

		Set<Classifier> resultSet = new HashSet<Classifier>();
		resultSet.add(classifier);

		List<MofClass> supertypes = classifier.getSupertypes();
		for (MofClass superclass : supertypes) {
			getAllSuperClasses(resultMap, resultSet, superclass);
		}
		resultMap.put(classifier, resultSet);
		results.addAll(resultSet);

	}

	private static void getAllSuperClasses(Collection<Classifier> resultSet, Classifier classifier) {
		resultSet.add(classifier);

		List<MofClass> supertypes = classifier.getSupertypes();
		for (MofClass superclass : supertypes) {
			getAllSuperClasses(resultSet, superclass);
		}
	}

	public static Map<MDFObject, Set<String>> findOpenAssociationEnds(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects,
			MDFOutermostPackage temporaryOutermostPackage, IAssociationFilter filter) {
		return findOpenAssociationEndsAndNoLockNeedingExternalRelations(outermostPackage, mdfObjects, temporaryOutermostPackage, filter).getValue1();
	}

	private static Pair<Map<MDFObject, Set<String>>, Map<MDFObject, Set<String>>> findOpenAssociationEndsAndNoLockNeedingExternalRelations(
			MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage,
			IAssociationFilter filter) {
		return ExternalRelationsUtil.findOpenAssociationEndsAndNoLockNeedingExternalRelations(outermostPackage, mdfObjects, temporaryOutermostPackage,
				filter);
	}

	/**
	 * Example: "a.b.C" gives "C", and as a role name "a.b.C.r" gives "C.r". The result is null for
	 * null input, for no dot or a dot only at index 0, and for a role name with a single dot such
	 * as "C.r".
	 */
	public static String removePackagePrefix(String fullQuallifiedName, boolean isRoleName) {
		if (fullQuallifiedName != null) {
			int lastPoint = fullQuallifiedName.lastIndexOf('.');
			if (lastPoint > 0) {
				if (!isRoleName) {
					return fullQuallifiedName.substring(lastPoint + 1);
				} else {
					String className = fullQuallifiedName.substring(0, lastPoint);
					int indexPointBeforeClass = className.lastIndexOf('.');
					if (indexPointBeforeClass > 0) {
						return fullQuallifiedName.substring(indexPointBeforeClass + 1);
					}
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T_Result extends MDFObject> T_Result cloneForReusage(MDFOutermostPackage outermostPackage, T_Result mdfObject) {
		// A null result means nothing was cloned. Otherwise the first clone is cast to the
		// source's interface class.
		List<MDFObject> cloned = cloneForReusage(outermostPackage, Collections.singletonList((MDFObject) mdfObject));
		if (!cloned.isEmpty()) {
			Class<T_Result> resultType = (Class<T_Result>) mdfObject.mdfGetInterfaceClass();
			return resultType.cast(cloned.get(0));
		}
		return null;
	}

	/**
	 * Clones the {@link MDFObject}s for reusage using the default clone environment.
	 * @param outermostPackage The {@link MDFOutermostPackage} the returned clones shall belong to.
	 * @param mdfObjects The {@link MDFObject}s to be cloned for reusage.
	 * @return A list with the clones.
	 */
	public static List<MDFObject> cloneForReusage(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects) {
		CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(outermostPackage);
		return cloneForReusage(outermostPackage, mdfObjects, cloneEnvironment);
	}

	/**
	 * Clones the {@link MDFObject}s without setting the default marker on the clones.
	 * @param outermostPackage The {@link MDFOutermostPackage} the returned clones shall belong to.
	 * @param mdfObjects The {@link MDFObject}s to be cloned for reusage.
	 * @param copyExternalRelations Shall external relations be copied.
	 * @param copyContextAttributes Shall context attributes be copied.
	 * @param copyExternalRelationsIfTargetNeedsNoLock Shall external relations be copied whose target needs no lock.
	 */
	public static List<MDFObject> cloneForReusageWithoutSettingMarker(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects
		, boolean copyExternalRelations, boolean copyContextAttributes, boolean copyExternalRelationsIfTargetNeedsNoLock) {
		// Besides leaving the default marker unset, this variant also fills the open-associations
		// set and installs the default proxy relation callback.
		CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(outermostPackage);
		cloneEnvironment._copyExternalRelations = copyExternalRelations;
		cloneEnvironment._copyContextAttributes = copyContextAttributes;
		cloneEnvironment._fillOpenAssociationsSet = true;
		cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = copyExternalRelationsIfTargetNeedsNoLock;
		cloneEnvironment._disableSetDefaultMarker = true;
		cloneEnvironment.setProxyRelationCallback(new DefaultProxyRelationCallback());
		return cloneForReusage(outermostPackage, mdfObjects, cloneEnvironment);
	}

	/**
	 * Clones the {@link MDFObject}s and fills the open association set for the clones.
	 * @param outermostPackage The {@link MDFOutermostPackage} the returned clones shall belong to.
	 * @param mdfObjects The {@link MDFObject}s to be cloned for reusage.
	 * @param copyExternalRelations Shall external relations be copied.
	 * @param copyExternalRelationsIfTargetNeedsNoLock Shall external relations be copied whose target needs no lock.
	 */
	public static List<MDFObject> cloneForReusageWithFillingOpenAssociationsSet(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects
		, boolean copyExternalRelations, boolean copyExternalRelationsIfTargetNeedsNoLock) {
		// Context attributes keep the default environment's setting here.
		CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(outermostPackage);
		cloneEnvironment._copyExternalRelations = copyExternalRelations;
		cloneEnvironment._fillOpenAssociationsSet = true;
		cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = copyExternalRelationsIfTargetNeedsNoLock;
		return cloneForReusage(outermostPackage, mdfObjects, cloneEnvironment);
	}

	/**
	 * Clones the {@link MDFObject}s for reusage.
	 * @param outermostPackage The {@link MDFOutermostPackage} the returned clones shall belong to.
	 * @param mdfObjects The {@link MDFObject}s to be cloned for reusage.
	 * @param copyExternalRelations Shall external relations be copied.
	 * @param copyContextAttributes Shall context attributes be copied.
	 */
	public static List<MDFObject> cloneForReusage(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects
		, boolean copyExternalRelations, boolean copyContextAttributes) {
		CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(outermostPackage);
		cloneEnvironment._copyExternalRelations = copyExternalRelations;
		cloneEnvironment._copyContextAttributes = copyContextAttributes;
		cloneEnvironment._fillOpenAssociationsSet = true;
		return cloneForReusage(outermostPackage, mdfObjects, cloneEnvironment);
	}

}
