package com.elredor.generalStore.utilities.mofmodel;
import aquintos.log.Log;
import aquintos.utilities.Pair;
import aquintos.utilities.collections.AbstractMultiValueMap;
import aquintos.utilities.collections.MultiValueMap;
import aquintos.utilities.status.ResultStatus;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GMDObject;
import com.vector.annotations.obfuscation.Keep;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import javax.jmi.model.Reference;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import ru.novosoft.mdf.ext.MDFFeatured;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFMarkerAttributeInfo;
import ru.novosoft.mdf.impl.MDFReference;
import ru.novosoft.mdf.impl.MDFReferenceIteratorKind;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.status.nodsl.base.IResultStatus;

/**
 * Static helpers for copying attributes, relations and meta information between model objects, and
 * for replacing, re-parenting and deleting them. All public copy methods write through the default
 * setters declared below.
 */
@Keep
public class MDFObjectUtil{
	
	/**
	 * Default writers that every public copy method passes on; the package-private overloads
	 * accept another setter in their place.
	 */
	private static final IAttributeSetter DEFAULT_RIGTHS_CHECKING_ATTRIBUTE_SETTER=DefaultAttributeSetter::setAttribute;
	private static final IRelationSetter DEFAULT_RIGTHS_CHECKING_RELATION_SETTER=DefaultRelationSetter::setRelation;
	
	/**
	 * Copies all attributes from theSourceObject to theTargetObject. Volatile attributes are skipped.
	 * Only non-initial source values are written, and only to target attributes that still hold
	 * their initial value.
	 * 
	 * @param theTargetObject
	 * @param theSourceObject
	 */
	public static void copyAllPossibleAttributes(MDFObject theTargetObject, MDFObject theSourceObject) {
		copyAllPossibleAttributes(theTargetObject, theSourceObject,false);
	}
	/**
	 * Copies all attributes from theSourceObject to theTargetObject. Volatile attributes
	 * are skipped. If overrideAllAttributes is FALSE, then only non-initial source values
	 * are transfered to target attributes that still hold their initial value.
	 * 
	 * @param theTargetObject
	 * @param theSourceObject
	 * @param overrideAllAttributes
	 */
	public static void copyAllPossibleAttributes(MDFObject theTargetObject, MDFObject theSourceObject, 
			boolean overrideAllAttributes) {
		copyAllPossibleAttributes(theTargetObject, theSourceObject, overrideAllAttributes, false, DEFAULT_RIGTHS_CHECKING_ATTRIBUTE_SETTER);
	}
	
	/**
	 * Copies the attributes from `theSourceObject` to `theTargetObject` which:
	 * <ul>
	 * 	  <li>are not volatile and </li>
	 *    <li>are not changed markers.</li>
	 * </ul>
	 * In addtion the `overrideAllAttributes` flag is set to `FALSE`.
	 * 
	 * @param theTargetObject
	 * @param theSourceObject
	 */
	public static void copyAllPossibleAttributesWithoutChangedMarker(MDFObject theTargetObject, MDFObject theSourceObject) {
		copyAllPossibleAttributes(theTargetObject, theSourceObject, false, true, DEFAULT_RIGTHS_CHECKING_ATTRIBUTE_SETTER);
	}
	
	/**
	 * 
	 * Copies all possible attribute values from theSourceObject to theTargetObject.
	 * 
	 * @param theTargetObject         object to which the attributes should be transferred
	 * @param theSourceObject         source object which attributes should be transferred
	 * @param overrideAllAttributes   if FALSE, only non-initial attributes are transfered
	 * @param ignoreChangeMarker	  If `true` than changed markers will not be transfered.
	 * @param setter                  writes the single attribute values
	 */
	static void copyAllPossibleAttributes(MDFObject theTargetObject, MDFObject theSourceObject, 
			boolean overrideAllAttributes,boolean ignoreChangeMarker, IAttributeSetter setter) {
		copyAttributes(theTargetObject, theSourceObject, overrideAllAttributes,ignoreChangeMarker, Collections.emptySet(), setter);
	}
	
	/**
	 * Transfers the values of the attributes provided via `attributesToCopy` from 
	 * `theSourceObject` to `theTargetObject`.
	 * 
	 * @param theTargetObject
	 * @param theSourceObject
	 * @param overrideAllAttributes If true this method will always take the source values,
	 *                              otherwise only non-initial attributes are transfered.
	 * @param attributesToCopy The collection of attributes that should be copied.<br>
	 * 				If empty, all non-volatile attributes are copied.
	 */
	public static void copyAttributes(MDFObject theTargetObject, MDFObject theSourceObject, 
			boolean overrideAllAttributes, Set<MDFAttributeInfo> attributesToCopy) {
		copyAttributes(theTargetObject, theSourceObject, overrideAllAttributes, false,attributesToCopy, DEFAULT_RIGTHS_CHECKING_ATTRIBUTE_SETTER);
	}
	
	/**
	 * Transfers the values of the attributes provided via `attributesToCopy` from 
	 * `theSourceObject` to `theTargetObject`.
	 * 
	 * If a value of the source object equals the value of the target object it will be skipped.
	 * 
	 * @param theTargetObject
	 * @param theSourceObject
	 * @param overrideAllAttributes If true this method will always take the source values,
	 *                              otherwise only non-initial attributes are transfered.
	 * @param ignoreChangeMarker	  If `true` than changed markers will not be transfered.
	 * @param attributesToCopy The collection of attributes that should be copied.<br>
	 * 				If empty, all non-volatile attributes of the target object are copied.
	 * @param setter writes the single attribute values
	 */
	static void copyAttributes(MDFObject theTargetObject, MDFObject theSourceObject, 
			boolean overrideAllAttributes, boolean ignoreChangeMarker, Set<MDFAttributeInfo> attributesToCopy, IAttributeSetter setter) {
		
		// The loop walks the target's attributes, not the source's. A target attribute is filtered
		// out here if it is volatile, if it is a change marker while ignoreChangeMarker is set, or
		// if it is missing from a non-empty attributesToCopy.
		final Map<MDFAttributeInfo, Object> targetAttributes=((InternalMDFObject)theTargetObject).mdfGetAttributes(attribute->!skipCopyOfAttribute(ignoreChangeMarker, attribute, attributesToCopy));
		
		for(Map.Entry<MDFAttributeInfo, Object> entry:targetAttributes.entrySet()) {
			final MDFAttributeInfo targetAttribute=entry.getKey();
			final String attributeName=targetAttribute.getName(); 
			final Object targetValue=entry.getValue();

			// Source and target attributes are matched only by name. A source without that
			// feature, or with a non-attribute feature of that name, contributes nothing.
			final MDFFeatureInfo sourceFeature=theSourceObject.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(attributeName);
			if(!(sourceFeature instanceof MDFAttributeInfo)) {
				continue;
			}
			
			//only attributes of the same feature type are copied
			if(targetAttribute.getFeatureType()==sourceFeature.getFeatureType()) {
				// The value is read through the source's own feature info, because the source may
				// belong to a different class than the target.
				final Object sourceValue = ((InternalMDFObject)theSourceObject).mdfGetValueObject(sourceFeature);
				
				// Objects.equals also treats two nulls as equal, so no write happens when both
				// sides are null.
				if(Objects.equals(sourceValue,targetValue)) {
					//both attributes are equal - nothing to do
					continue;
				}

				// Unless overriding, a source value is taken only if it differs from its initial
				// value. It is written only if the target still holds its initial value. Example:
				// with override false, a source value that was changed and a target at its initial
				// value gives a write; a target that was already changed keeps its value.
				final boolean copyFromSource=overrideAllAttributes || !theSourceObject.mdfIsInitialValue(attributeName,sourceValue);
				final boolean writeToTarget=(overrideAllAttributes || theTargetObject.mdfIsInitialValue(attributeName,targetValue));

				if(copyFromSource&&writeToTarget) {
					// A new configuration is built for each written attribute, so a setter never
					// sees values left over from an earlier attribute.
					final ISetterConfiguration configuration=new DefaultSetterConfiguration();
					configuration.setSource(theSourceObject);
					configuration.setTarget(theTargetObject);
					configuration.setFeature(targetAttribute);
					configuration.setValue(sourceValue);
					setter.setAttribute(configuration);
				}
			}
		}
	}
	
	/**
	 * An empty attributesToCopy means "no restriction". Volatile attributes are always skipped,
	 * whatever the other arguments.
	 */
	private static boolean skipCopyOfAttribute(boolean ignoreChangeMarker, MDFAttributeInfo targetAttribute,
			Set<MDFAttributeInfo> attributesToCopy) {
		return targetAttribute.isVolatile() 
				|| (ignoreChangeMarker && isChangeMarker(targetAttribute))
				|| (!attributesToCopy.isEmpty()&&!attributesToCopy.contains(targetAttribute));
	}
	
	static boolean isChangeMarker(MDFAttributeInfo targetAttribute) {
		// The cast is reached only for marker attributes, because && stops evaluating once
		// isMarkerAttribute() is false.
		if((targetAttribute.isMarkerAttribute()&&
				((MDFMarkerAttributeInfo)targetAttribute).getMarkerIdentifier().getMarker()=="ChangedMarker")) {
			return true;
		}
		
		return false;
	}

	/**
	 * Copies relations from an element to another element.
	 *
	 * @param theTargetObject             element to which the relations should
	 *                                    be transferred
	 * @param theSourceObject             source object which relations should be
	 *                                    transferred
	 * @param copyAllRelation             If TRUE, all relations will be copied,
	 *                                    otherwise only multirelation
	 * @param overwriteNotMultiRelation   allow to overwrite notMultiRelation
	 *                                    relations of the target
	 * @param deleteSourceUpperBounds	Whether upper bounds corresponding to subsets should be deleted or not if subsets were moved to the target object
	 */
	public static IStatus copyAllPossibleRelations(
			MDFObject theTargetObject, MDFObject theSourceObject, 
			boolean copyAllRelation,   boolean overwriteNotMultiRelation,
			boolean deleteSourceUpperBounds) {


		// A null mapping makes copyRelations look up each target relation by name on the target's
		// class.
		return copyAllPossibleRelations(theTargetObject, theSourceObject, copyAllRelation, overwriteNotMultiRelation, deleteSourceUpperBounds, null, DEFAULT_RIGTHS_CHECKING_RELATION_SETTER);

	}
	private static IStatus copyAllPossibleRelations(
			MDFObject theTargetObject, MDFObject theSourceObject, 
			boolean copyAllRelation,   boolean overwriteNotMultiRelation,
			boolean deleteSourceUpperBounds, Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping, IRelationSetter setter) {
		// An empty ignore set means no relation is excluded by name.
		return copyRelations(theTargetObject, theSourceObject, copyAllRelation, overwriteNotMultiRelation, deleteSourceUpperBounds, featureInfosMapping, setter, Collections.emptySet());
	}
	
	/**
	 * Copies relations from an element to another element.
	 *
	 * @param theTargetObject             element to which the relations should
	 *                                    be transferred
	 * @param theSourceObject             source object which relations should be
	 *                                    transferred
	 * @param copyAllRelation             If TRUE, all relations will be copied,
	 *                                    otherwise only multirelation
	 * @param overwriteNotMultiRelation   allow to overwrite notMultiRelation
	 *                                    relations of the target
	 * @param deleteSourceUpperBounds	Whether upper bounds corresponding to subsets should be deleted or not if subsets were moved to the target object
	 * @param featureInfosMapping if source uses a different metamodel version as the target this mapping will be used for remapping relations in target.
	 * @param namesOfRelationsToIgnore All relations with this names specified will be ignored.
	 */
	public static IStatus copyAllPossibleRelations(
			MDFObject theTargetObject, MDFObject theSourceObject, 
			boolean copyAllRelation,   boolean overwriteNotMultiRelation,
			boolean deleteSourceUpperBounds, Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping, 
			Set<String> namesOfRelationsToIgnore) {
		return copyRelations(theTargetObject, theSourceObject, copyAllRelation, overwriteNotMultiRelation, deleteSourceUpperBounds, featureInfosMapping, DEFAULT_RIGTHS_CHECKING_RELATION_SETTER, namesOfRelationsToIgnore);
	}
	
	static IStatus copyRelations(MDFObject theTargetObject, MDFObject theSourceObject, boolean copyAllRelations,boolean overwriteNotMultiRelation, boolean deleteSourceUpperBounds, Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping, IRelationSetter setter, Set<String> namesOfRelationsToIgnore) {
		final Collection<IResultStatus<?>> notCheckedOutElements=new ArrayList<>();
		// The source's relations are gathered before anything is written, grouped as relation info
		// to the list of related objects.
		final AbstractMultiValueMap<MDFRelationInfo, MDFObject, List<MDFObject>> relationsToCopy=internalCollectRelationsToCopy(theSourceObject, copyAllRelations, namesOfRelationsToIgnore);
		
		for(Map.Entry<MDFRelationInfo, List<MDFObject>> entry:relationsToCopy.entrySet()) {
			final MDFRelationInfo relationInfo=entry.getKey();
			final List<MDFObject> targets=entry.getValue();
				
			MDFRelationInfo targetRelationInfo=null;
			
						
			// The mapping is used only when it yields a relation info. A missing or non-relation
			// entry falls back to a lookup by name.
			if(featureInfosMapping!=null&&featureInfosMapping.get(relationInfo) instanceof MDFRelationInfo ) {
				targetRelationInfo=(MDFRelationInfo) featureInfosMapping.get(relationInfo);
			}else{
				try {
					// When looking up by name, the opposite role name must also match. A relation
					// of the same name that leads to another role is skipped.
					targetRelationInfo=getMDFRelationInfo(theTargetObject.mdfGetClass(), relationInfo.getName());
					// ensure the relations point to the same role
					if(! targetRelationInfo.getOppositeRoleName().equals(relationInfo.getOppositeRoleName())) {
						continue;
					}
				} catch (IllegalArgumentException e) {
					// A relation that is absent on the target class is only logged at info level
					// and skipped; it does not fail the copy.
					Log.printInfoText(e.getMessage());
					Log.printInfoText(MessageFormat.format(Messages.getString("MDFObjectUtil.noSuchRelation4Object"),  //$NON-NLS-1$
							relationInfo.getName(), 
							theTargetObject, 
							theSourceObject.mdfGetClass().mdfGetMofName(),
							theTargetObject.mdfGetClass().mdfGetMofName()));
					continue;
				}
			}
			Object targetRelation;
			Object sourceRelation;
			// Both relation values are read once per relation and shared by every target written
			// for it. A failed read skips the whole relation.
			try {
				targetRelation = theTargetObject.mdfGetValue(targetRelationInfo.getName());
				sourceRelation = theSourceObject.mdfGetValue(relationInfo.getName());
			} catch (IllegalArgumentException e) {
				// The Target Object does not have this Relation
				continue;
			}
			
			for (MDFObject target : targets) {
				try {
					RelationSetterConfiguraiton configuration;
					configuration = new RelationSetterConfiguraiton();
					configuration.setOverwriteNotMultiRelation(overwriteNotMultiRelation);
					configuration.setDeleteSourceUpperBound(deleteSourceUpperBounds);
					configuration.setRelationInfo(relationInfo);
					configuration.setTargetRelationInfo(targetRelationInfo);
					// Every write asks the setter to check the target type.
					configuration.setCheckForTargetType(true);
					configuration.setTargetRelation(targetRelation);
					configuration.setSourceRelation(sourceRelation);
					configuration.setSource(theSourceObject);
					configuration.setTarget(theTargetObject);
					configuration.setFeature(targetRelationInfo);
					configuration.setValue(target);
					//actually writing through the the parameters
					setter.setRelation(configuration);
				} catch (GIllegalModelAccessException imae) {
					// A locked element does not stop the copy. The protected object is looked up
					// by UUID in the target's outermost package and recorded as a warning, and the
					// loop goes on.
					MDFObject protectedObject = theTargetObject.mdfGetOutermostPackage()
							.getElementByUUID(imae.getProtectedObjectInfo().getUUID());
					notCheckedOutElements.add(
							new ResultStatus(IStatus.WARNING, "vi.mdf.nodsl.modeling.legacy.util", protectedObject));
				} catch (MDFLocalTypeChangeException e) {
					// A local type change aborts at once with an error status. Warnings collected
					// so far are not returned.
					return ResultStatus.createError(e);
				}
			}
		}
		// Locked elements are reported together as one WARNING MultiStatus; otherwise the result
		// is OK.
		if (!notCheckedOutElements.isEmpty()) {
			return new MultiStatus("vi.mdf.nodsl.modeling.legacy.util", IStatus.WARNING, notCheckedOutElements
					.toArray(new IStatus[0]), Messages.getString("MDFObjectUtil.mergeRelations.lockedAndIgnoredElements.message"), null); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}
	
	
	/**
	 * Collects all relations to copy from the #theSourceObject.
	 * 
	 * @param theSourceObject
	 * @param copyAllRelations
	 * @param namesOfRelationsToIgnore
	 * @return Returns a map of a MDFRelationInfo to all MDFObjects related through this MDFRelationInfo.
	 */
	private static AbstractMultiValueMap<MDFRelationInfo, MDFObject, List<MDFObject>> internalCollectRelationsToCopy(MDFObject theSourceObject, boolean copyAllRelations, Set<String> namesOfRelationsToIgnore){
		final MultiValueMap<MDFRelationInfo, MDFObject> map=new MultiValueMap<>();
		for (final MDFReference mdfReference : theSourceObject.mdfReferences(
				MDFReferenceIteratorKind.ALL_ASSOCIATIONS_AND_COMPOSITE_CHILDREN_ENUM_SET, false)) {

			final MDFRelationInfo relationInfo = mdfReference.getRelationInfo();

			// A null ignore set is allowed. Without copyAllRelations, only relations for which
			// isToSourceMultiple() is true are collected.
			if ((namesOfRelationsToIgnore != null && namesOfRelationsToIgnore.contains(relationInfo.getName()))
					|| (!copyAllRelations && (!relationInfo.isToSourceMultiple()))) {
				continue;
			}

			// Each related object becomes its own entry under the relation, so one relation can
			// yield several writes.
			for (final MDFObject oldRelationTarget : mdfReference) {
				map.put(relationInfo, oldRelationTarget);
			}
		}

		// The double cast through the raw type only changes the static type; the map itself is
		// returned unchanged.
		return (AbstractMultiValueMap<MDFRelationInfo, MDFObject, List<MDFObject>>) (AbstractMultiValueMap)map;
	}


	/**
	 * This method copies the external relations from the #theSourceObject to the
	 * #theTargetObject, using the source object as scope.
	 *
	 * @param theTargetObject             Target object
	 * @param theSourceObject             Source object (the original)
	 * @param copyAllRelations            If true, all relations will be copied
	 * @param overwriteNotMultiRelation   If target already has a reference to a
	 *                                        specific role, it will be overwritten
	 *                                        (only if the relation is NOTMULTI)
	 * @return the status of the copy process
	 */
	public static IStatus copyAllExternalRelationsWithDisabledReuseSync(MDFObject theTargetObject, MDFObject theSourceObject, boolean copyAllRelations, boolean overwriteNotMultiRelation) {
		// The first configuration argument is passed as null here.
		ExternalRelationCopierConfiguration copierConfiguration=new ExternalRelationCopierConfiguration(null,copyAllRelations, overwriteNotMultiRelation);
		// The source object doubles as the scope, and no conflict handler is given.
		return copyExternalRelationsWithDisabledReuseSync(theTargetObject, theSourceObject, theSourceObject, copierConfiguration,null);
	}
	
	/**
	 * This method copies the external relations from the #theSourceObject to the
	 * #theTargetObject.
	 *
	 * @param theTargetObject             Target object
	 * @param theSourceObject             Source object (the original)
	 * @param scope the scope the relations are searched in.
	 * @param externalRelationCopierConfiguration the configuration how the specific relations will
	 * 		be treated individually.
	 * @param conflictHandler handler for relation conflicts, may be <code>null</code>.
	 * @return the status of the copy process
	 */
	public static IStatus copyExternalRelationsWithDisabledReuseSync(MDFObject theTargetObject, MDFObject theSourceObject, MDFObject scope, ExternalRelationCopierConfiguration externalRelationCopierConfiguration, IRelationConflictHandler conflictHandler) {
		// Both predicates always return false for every object and relation.
		return copyExternalRelationsWithDisabledReuseSync(theTargetObject, theSourceObject, scope, externalRelationCopierConfiguration, conflictHandler,o->false,r->false);
	}
	
	/**
	 * This method copies the external relations from the #theSourceObject to the
	 * #theTargetObject.
	 *
	 * @param theTargetObject             Target object
	 * @param theSourceObject             Source object (the original)
	 * @param scope 					  the scope the relations are searched in.
	 * @param externalRelationCopierConfiguration the configuration how the specific relations will
	 * 		be treated individually.
	 * @param conflictHandler handler for relation conflicts, may be <code>null</code>.
	 * @param filter predicate for relation targets
	 * @param relationFilter predicate for relations
	 * @return the status of the copy process
	 */
	public static IStatus copyExternalRelationsWithDisabledReuseSync(MDFObject theTargetObject, MDFObject theSourceObject, MDFObject scope, ExternalRelationCopierConfiguration externalRelationCopierConfiguration, IRelationConflictHandler conflictHandler, Predicate<MDFObject> filter, Predicate<MDFRelationInfo> relationFilter) {
		return new ExternalRelationCopier(theTargetObject, theSourceObject, scope, externalRelationCopierConfiguration, conflictHandler, filter,relationFilter).copyWithDisabledReuseSync();
	}
	
	
	

	/**
	 * Copies relations from an element to another element.
	 *
	 * @param theTargetObject             element to which the relations should
	 *                                    be transferred
	 * @param theSourceObject             source object which relations should be
	 *                                    transferred
	 * @param copyAllRelations            If TRUE, all relations will be copied,
	 *                                    otherwise only multirelation
	 *                                    
	 * @see MDFObjectUtil#copyAllPossibleRelations(MDFObject, MDFObject, boolean, boolean, boolean)
	 */
	public static IStatus copyAllPossibleRelations(
			MDFObject theTargetObject, MDFObject theSourceObject, boolean copyAllRelations) {

		// Single-valued relations on the target may be overwritten, and source upper bounds are
		// kept.
		return copyAllPossibleRelations(theTargetObject, theSourceObject, copyAllRelations, true, false);
	}
	
	/**
	 * Copies the lock, checkout, revision and recreation states from one element to another,
	 * if both are {@link GMDObject}s.
	 * 
	 * @param theTargetObject             element, to which the states should be transferred
	 * @param theSourceObject             source object, which states should be transferred
	 */
	public static void copyAllPossibleMetainfos(MDFObject theTargetObject, MDFObject theSourceObject) {
		// Nothing is copied unless both objects are GMDObjects; in that case all six states are
		// taken from the source.
		if((theTargetObject instanceof GMDObject) && (theSourceObject instanceof GMDObject)) {
			GMDObject sourceMD = (GMDObject) theSourceObject;
			GMDObject replaceMD = (GMDObject) theTargetObject;
			
			replaceMD.setLockStatus(sourceMD.isLocked());
			replaceMD.setSharedLockStatus(sourceMD.isSharedLocked());
			replaceMD.setCheckoutStatus(sourceMD.isCheckedout());
			replaceMD.setDBCheckoutStatus(sourceMD.isCheckedoutInDatabase());
			replaceMD.setNewestRevisionStatus(sourceMD.isNewestRevision());
			replaceMD.setRecreatedLocallyStatus(sourceMD.isRecreatedLocally());
		}
	}
	
	
	/**
	 * Puts a original structural element (<code>theReplacedElement</code>) as child 
	 * of the same parent. If the parent relation is "multi", the element
	 * <code>theSourceElement</code> will be replaced. Otherwise the
	 * <code>theSourceElement</code> can be kept ("removeSourceFromParent" = false).
	 *
	 * @param theSourceElement      Source element (original)
	 * @param theReplacedElement    Replaced element (new/target)
	 * @param removeSourceFromParent remove original element from structure of parent, if set.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void setSameParentOfElement(MDFObject theSourceElement,
			MDFObject theReplacedElement, boolean removeSourceFromParent) {

		// An element without a composite parent is left as it is.
		MDFObject parentElement = theSourceElement.refImmediateComposite();
		if (parentElement != null) { // has parent?
			String containedRoleName = theSourceElement.mdfGetImmediateCompositeAttribute();
			Class typeOfContainedRelation = parentElement.mdfGetFeatureType(containedRoleName);
			// A Collection-typed feature is taken as a "multi" role.
			if (Collection.class.isAssignableFrom(typeOfContainedRelation)) {
				// "multi" property of relation is "true"
				Class typeOfElements = parentElement.mdfGetFeatureElementType(containedRoleName);
				// The replacement goes into the same role only if its class fits the role's
				// element type.
				if (typeOfElements.isAssignableFrom(theReplacedElement.getClass())) {
					List containedElements;
					if (List.class.isAssignableFrom(typeOfContainedRelation)){
						containedElements = (List) parentElement.mdfGetValue(containedRoleName);
						// The replacement takes the source's position. Example: [a, S, b] with S
						// at index 1 becomes [a, R, b] with removal, and [a, R, S, b] without it.
						// If the source is not in the list, indexOf returns -1.
						int index = containedElements.indexOf(theSourceElement);
						if (removeSourceFromParent) {
							logMissingArtifactInListIfNecessary(index,parentElement,theSourceElement,containedRoleName);
							containedElements.remove(index);
						}
						containedElements.add(index, theReplacedElement);
					}
					else {
						// For non-List collections no position is kept; the replacement is added
						// after the possible removal.
						containedElements = (List) parentElement.mdfGetValue(containedRoleName);
						if (removeSourceFromParent) {
							containedElements.remove(theSourceElement);
						}
						containedElements.add(theReplacedElement);
					}
				}else {//the replacement does not fit the role: use the parent's reference that fits it
					// If the parent has no reference that fits the replacement, nothing changes
					// and the source stays in place.
					Reference childReference=getParentChildReference(theReplacedElement, parentElement);
					if(childReference!=null) {
						String alternativeName=childReference.getName();
						Object value=parentElement.mdfGetValue(alternativeName);
						// The replacement is added only when the alternative role holds a List.
						// The source is still removed from its original role if requested.
						if(value instanceof List) {
							((List)value).add(theReplacedElement);
						}
						if (removeSourceFromParent) {
							List containedElements = (List) parentElement.mdfGetValue(containedRoleName);
							int index = containedElements.indexOf(theSourceElement);
							logMissingArtifactInListIfNecessary(index,parentElement,theSourceElement,containedRoleName);
							containedElements.remove(index);
						}
					}
				}
			}
			else if (typeOfContainedRelation.isAssignableFrom(theReplacedElement.getClass())) {
				// For a single-valued role the replacement overwrites the source, whatever
				// removeSourceFromParent says. If the types do not fit, nothing is set.
				parentElement.mdfSetValue(containedRoleName, theReplacedElement);
			}
		}
	}

	/**
	 * Adds the given MDFObject as an element to the parent. Depending on the type
	 * of the relation the child is either set as value (NOTMULTI) or added to a
	 * list or collection (multi).
	 *
	 * @param child                Element that should be added to the parent
	 * @param parent               Parent
	 * @param compositionRoleName  Role name of composition
	 */
	@SuppressWarnings("rawtypes")
	// Allows to hold all types of lists in a single variable
	public static void addToParent(MDFFeatured child, MDFFeatured parent,
			String compositionRoleName) {
		// A Collection-typed role is read as a List and the child appended; otherwise the child
		// replaces the current value.
		Class typeOfContainedRelation = parent.mdfGetFeatureType(compositionRoleName);
		if (Collection.class.isAssignableFrom(typeOfContainedRelation)) {
			// "multi" property of relation is "true"
			List<MDFFeatured> containedElements = (List) parent.mdfGetValue(compositionRoleName);
			containedElements.add(child);
		}
		else {
			parent.mdfSetValue(compositionRoleName, child);
		}
	}

	/**
	 * Removes the element from its composite parent by setting its composite
	 * relation to null.
	 *
	 * @param element   Model element to remove from composition
	 */
	public static void removeFromParent(MDFObject element) {
		// Elements without a composite relation are left untouched.
		MDFRelationInfo immediateCompositeRelationInfo=element.mdfGetImmediateCompositeRelationInfo();
		if(immediateCompositeRelationInfo!=null) {
			element.mdfSetValue(immediateCompositeRelationInfo.getName(), null);
		}
	}

	/**
	 * This method finally deletes an element from the model (including all childs).<br>
	 * Caution: The information of parents, children, attributes and relations are lost!
	 * @param theElementToDelete 	element that should be deleted including childs
	 * @return the elements that were to be deleted
	 * @see MDFObjectUtil#calculateDeletePropagation(MDFObject)
	 */
	public static Collection<MDFObject> deleteElement(MDFObject theElementToDelete) {
			 // The full set to delete is computed before any element is deleted.
			 Collection<MDFObject> listOfObjectsToDelete = calculateDeletePropagation(theElementToDelete);

			try {
				for (MDFObject element : listOfObjectsToDelete) {
					// Elements that have already been removed are skipped rather than deleted
					// twice.
					if(!element.mdfIsRemoved()) { //delete elements only that have not already been removed
						element.refDelete();
					}
				}
				return listOfObjectsToDelete;

			} catch (GIllegalModelAccessException e) {
				// An access error ends the deletion early. The whole computed collection is still
				// returned, including elements that were not deleted.
				Log.logException("An error occured during deletion.", e);
			}
			return listOfObjectsToDelete;
	}

	/**
	 * Returns the collection of elements that must be deleted in order to delete <code>objectToDelete</code>
	 * @param objectToDelete the object which should be deleted
	 * @return the collection of elements that must be deleted in order to delete the  <code>objectToDelete</code>
	 */
	public static Collection<MDFObject> calculateDeletePropagation(final MDFObject objectToDelete) {
		// A NullProgressMonitor is passed, so no progress is reported and the gathering is not
		// cancelled through it.
		return getDeletionHelper().gatherObjectsToDelete(objectToDelete, new NullProgressMonitor());
	}
	
	
	
	/**
	 * This method replaces a structural element ( e.g. a component) by a new
	 * element created for the given classifier.
	 * 
	 * @param <C> The type of the new classifierObject
	 *
	 * @param sourceElement
	 *            structural element to replace
	 * @param classifierObject
	 *            classifier object for the new element
	 * @param objectCreator
	 *            method to create the new objects based on the
	 *            classifierObject
	 * @param reattachToParent          True if old element should be replaced by new one at the same
	 *                                  position in compositions; false if old element should be kept
	 *                                  in parent compositions
	 * @param replacementToNewParent	A map which maps  the children of the source object
	 * 						to the relation on how it is related to the new created replacement with the new parent object.
	 * @param handleReUses 				Whether structural reuses of the source element 
	 * 									should be changed as well.
	 * @param preserveChildren 			Should the children of the source object be preserved?
	 * @param featureInfosMapping the mapping
			from the old feature infos to the feature infos in the target object tree
	 * @return The {@link MDFObject} representing the newly created structural element.
	 * @throws MDFLocalTypeChangeException
	 */
	private static <C> MDFObject replaceClassifier(final MDFObject sourceElement, 
			final C classifierObject, 
			final IMDFObjectCreatorReplaceClassifier<C> objectCreator, 
			 final boolean reattachToParent,
			final Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent,
			boolean handleReUses,boolean preserveChildren,
			 Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping) throws MDFLocalTypeChangeException{
		
		// All arguments are packed into one configuration, and ReplaceClassifier performs the
		// replacement.
		final ReplaceClassifierConfiguration<C> conf = new ReplaceClassifierConfiguration<C>();
		conf.setSourceElement(sourceElement);
		conf.setNewClassifier(classifierObject);
		conf.setObjectCreator(objectCreator);
		conf.setReattachToParent(reattachToParent);
		conf.setReplacementToNewParent(replacementToNewParent);
		conf.setChangeAllReuses(handleReUses);
		conf.setPreserveChildren(preserveChildren);
		conf.setFeatureInfosMapping(featureInfosMapping);	
		final ReplaceClassifier<C> replaceClassifier=new ReplaceClassifier<>(conf);
		final MDFObject result=replaceClassifier.compute();
		return result;
	}
	
	/**
	 * @deprecated method's usage is discouraged
	 * @param sourceElement
	 * @param classifierObject
	 * @param objectCreator
	 * @param reattachToParent
	 * @param replacementToNewParent A map which maps  the children of the old object to  the 
	 * 		  new object and the relation name of the parent of the replacement and the new parent
	 * 
	 * @param handleReUses Whether structural reuses of the source element should be changed as well.
	 * @return the newly created element
	 * @throws MDFLocalTypeChangeException
	 */
	@Deprecated
	public static <C> MDFObject replaceClassifier(MDFObject sourceElement, 
			C classifierObject,
			IMDFObjectCreatorReplaceClassifier<C> objectCreator,
			boolean reattachToParent, 
			Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent,
			boolean handleReUses) throws MDFLocalTypeChangeException{
			// Children are not preserved and no feature mapping is applied.
			return replaceClassifier(sourceElement, classifierObject, objectCreator, reattachToParent, replacementToNewParent, handleReUses,false,null);
	} 
	
	/**
	 * This method replaces a structural element (e.g. a component) by a new
	 * element (with other classifier)
	 *
	 * @param sourceElement
	 *            old structural element (e.g. Port or Component to modify)
	 * @param classifier
	 *            the type of the new structural element as Qualified Name
	 * @param reattachToParent          True if old element should be replaced by new one at the same
	 *                                  position in compositions; false if old element should be kept
	 *                                  in parent compositions
	 * @param replacementToNewParent	A map which maps  the children of the old object to  the new object and the
	 * 								relation name of the parent of the replacement and the new parent 
	 * @return The {@link MDFObject} representing the newly created structural element.
	 * @throws MDFLocalTypeChangeException see docs of{@link #replaceClassifier(MDFObject, Object, IMDFObjectCreatorReplaceClassifier, boolean, Map, boolean, boolean, Map)}
	 * @deprecated method's usage is discouraged
	 */
	@Deprecated
	public static MDFObject replaceClassifier(MDFObject sourceElement, 
			String classifier, boolean reattachToParent,
			Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent) throws MDFLocalTypeChangeException{
		// Reuses are always changed and children are not preserved.
		return replaceClassifier(sourceElement, classifier, IMDFObjectCreatorReplaceClassifier.byStringClassifier(), reattachToParent, replacementToNewParent, true, false, null);
	}

			
	/**
	 * This method replaces a structural element (e.g. a component) by a new
	 * element (with other classifier)
	 *
	 * @param sourceElement
	 *            old structural element (e.g. Port or Component to modify)
	 * @param classifier
	 *            the type of the new structural element as Qualified Name
	 * @param reattachToParent          True if old element should be replaced by new one at the same
	 *                                  position in compositions; false if old element should be kept
	 *                                  in parent compositions
	 * @param replacementToNewParent	A map which maps  the children of the old object to the new object and the 
	 * 								relation name of the parent of the replacement and the new parent 
	 * @param handleReUses			Whether structural reuses of the source element 
	 * 								should be changed as well.
	 * @param preserveChildren 		Should the children of the source object be preserved?
	 * @return The {@link MDFObject} representing the newly created structural element.
	 * @throws MDFLocalTypeChangeException see docs of{@link #replaceClassifier(MDFObject, Object, IMDFObjectCreatorReplaceClassifier, boolean, Map, boolean, boolean, Map)}
	 * @deprecated method's usage is discouraged
	 */
	@Deprecated
	public static MDFObject replaceClassifier(MDFObject sourceElement, 
			String classifier, boolean reattachToParent,
			Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent,
			boolean handleReUses,boolean preserveChildren) throws MDFLocalTypeChangeException {
		// The classifier string is resolved by the string-based creator, and no feature mapping is
		// applied.
		return replaceClassifier(sourceElement, classifier, IMDFObjectCreatorReplaceClassifier.byStringClassifier(), reattachToParent, replacementToNewParent, handleReUses,preserveChildren,null);
	}
	
	/**
	 * Writes one attribute value as described by the configuration.
	 */
	static interface IAttributeSetter {

		void setAttribute(ISetterConfiguration configuration);
		
	}
	
	/**
	 * Carries source, target, feature and value for one write. Callers fill it before passing it
	 * to a setter.
	 */
	static interface ISetterConfiguration{
		MDFObject getSource();
		MDFObject getTarget();
		MDFFeatureInfo getFeature();
		Object getValue();
		void setSource(MDFObject object);
		void setTarget(MDFObject object);
		void setFeature(MDFFeatureInfo feature);
		void setValue(Object value);
	}
	/**
	 * Sets a relation of the target object as described by the given configuration.
	 */
	static interface IRelationSetter {

		/**
		 * May throw MDFLocalTypeChangeException, which makes copyRelations stop and return an
		 * error.
		 */
		void setRelation(RelationSetterConfiguraiton configuration) throws MDFLocalTypeChangeException;
		
	}
	
}
