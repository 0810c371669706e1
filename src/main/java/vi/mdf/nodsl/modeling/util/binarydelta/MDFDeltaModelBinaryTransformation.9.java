package vi.mdf.nodsl.modeling.util.binarydelta;
import aquintos.core.mm.container.MContainerInstance;
import aquintos.core.mm.container.MContainerType;
import aquintos.deltamodel.IDeltamodelTransformation;
import aquintos.deltamodel.io.IBinaryReader;
import aquintos.deltamodel.io.UUIDInvisibleToParentUUID;
import aquintos.log.Log;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.utilities.Convert;
import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.AttributeParser;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFFeatureInfo;
import ru.novosoft.mdf.impl.MDFMarkerAttributeInfo;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import ru.novosoft.mdf.impl.MDFRichText;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.internal.localization.AbstractMDFLocalized;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedRichText;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedString;
import vi.mdf.nodsl.modeling.util.binarydelta.replace.ReplacedArtifacts;

/**
 * Provides the transformation of a delta model into the meta-model instances.
 */
public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {
    /**
     * Flag if the recreation flag should be set.
     */
    private static boolean SET_RECREATION_FLAG = true;

    /**
     *
     * Records the changes of model objects which are replaced by Deltamodel merge.
     */
    private final Set<MDFObject> _artifactsReplaced = new HashSet<MDFObject>();
    private final Set<MDFObject> _artifactsReplacedNew = new HashSet<MDFObject>();
    private final ReplacedClassifiers _replacedClassifiers = new ReplacedClassifiers();

    /**
     * Contains the old-MIID to new-MIID assignments for changed/added objects contained in the deltamodel.
     */
    private Map<String, String> _bmwXMIID2NewXMIID;

    /**
     * Stores the model objects replaced during Deltamodel merge.
     */
    private ReplacedArtifacts _replacedArtifacts = new ReplacedArtifacts();

    /**
     * The UUIDs of objects without read access.
     */
    private Collection<UUIDInvisibleToParentUUID> _noReadAccessUUIDs;
    /**
     * XMIIDs (after ID mapping) of relation targets that the stream flags as having no read
     * access; filled while relations are read.
     */
    private HashSet<String> _xmiidsOfNoReadAccessObjects;

    /**
     * Flag if attribute values are checked against their default values.
     */
    private boolean _checkForDefaultValues;

    /**
     * Flag if context attributes shall be overwritten.
     */
    private boolean _overwriteContextAttributes;
    /** If this flag is set, distributed volatile attributes are taken over. Otherwise not. */
    private boolean _takeOverDistributedVolatileAttribute = false;

    /**
     * Supplies the per-XMIID attributes to ignore and whether the deny-attribute-copy tag is
     * honoured.
     */
    private RevertEnvironment _revertEnvironment = null;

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

        // Several entries with the same name are the per-locale values of one attribute.
        Map<String, List<BinaryDeltaAttribute>> attributeToValue = newAttributes.stream()
                                                                                .filter(filter)
                                                                                .collect(Collectors.groupingBy(BinaryDeltaAttribute::getName));

        attributeToValue.forEach((attributeName, values) -> {
            String name = bridge.extractMethodName(attributeName);
            MDFAttributeInfo attribute = mdfObject.mdfGetClass().mdfGetAttributeInfo(name);
           if (shouldUpdateAttribute(mdfObject, attribute, considerOldAttributes))
                compareAndUpdateAttributeValue(mdfObject, attribute, values);
        });

    }

    private boolean shouldUpdateAttribute(MDFObject mdfObject, MDFAttributeInfo attribute, boolean considerOldAttributes)
    {
        // For distributed volatile attributes only the take-over flag decides; the
        // context-attribute rules are not checked.
        if (attribute.isDistributedVolatile())
            return _takeOverDistributedVolatileAttribute;

        if (attribute.isContextAttribute())
        {
            // A context attribute is still updated when it is the default marker of a version
            // attribute, even if the context rules would skip it.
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
       boolean isRichText = attribute.getFeatureType() == MDFRichText.class;
       // groupingBy never yields an empty list, so this branch means two or more values of one
       // attribute. Each one is read as a per-locale entry and merged into a single localized
       // object, which is set even if it equals the initial value.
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

          // A single value equal to the initial value is not written, so the object keeps its
          // current value.
          if (!mdfObject.mdfIsInitialValue(attribute, parsedValue)) {
             Locale locale = MDFObjectUtil.convertToLocale(deltaAttribute.getLocale());

             // A single value that has a locale is still wrapped as a localized object rather than
             // set as a plain value.
             if (locale != null) {
                ((InternalMDFObject)mdfObject).mdfSetValueObject(attribute, getLocalizedObject(null, deltaAttribute, parsedValue, locale, isRichText));
             }
             else {
                ((InternalMDFObject)mdfObject).mdfSetValueObject(attribute, parsedValue);
             }
          }
       }
    }

    /**
     * The first call creates the localized object and later calls add one locale each through
     * plus. objectToSet must have been built with the same isRichText value, or the casts fail.
     */
    private static AbstractMDFLocalized<?> getLocalizedObject(
       AbstractMDFLocalized<?> objectToSet,
       BinaryDeltaAttribute value,
       Object parsedValue,
       Locale locale,
       boolean isRichText
    ) {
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
          // Only localized strings carry the SVN locale; rich text never gets it.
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
       // Returns no info for an unknown feature; instanceof is then false and the method returns
       // false.
       MDFFeatureInfo info = element.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(feature);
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
        // Only the two configuration kinds count as context attributes.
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
        // Context attributes are skipped unless overwriting is enabled or old attributes are
        // considered. They are also skipped when the revert environment honours the deny-copy tag
        // and the attribute carries it.
        if ((!_overwriteContextAttributes && !considerOldAttributes) ||
                // consider deny attribute copy tag
                (_revertEnvironment._considerDenyAttributeCopyContext && changedMDFObject.mdfGetClass().mdfGetAttributeInfo(name).getTags().contains(MDFTag.DENY_ATTRIBUTE_COPY_CONTEXT))) {
            return false;
        }
        return true;
    }

    private boolean hasToHandleContextAttribute(MDFObject changedMDFObject, String name) {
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
        // Ignore lists are keyed by the XMIID of the changed object; no entry means nothing is
        // ignored.
        Collection<String> collection = _revertEnvironment._attributesToIgnore.get(changedArtifact.getXMIID());
        if (collection != null) {
            if (collection.contains(attributeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the check is disabled, no value counts as a default. Without a declared initial value,
     * false, 0, 0.0 and 0L count as defaults; a null current value does not.
     */
    private boolean hasDefaultJavaValue(MDFObject mdfObject, String attributeName) {
        if ( !_checkForDefaultValues ) {
            return false;
        }

        // The shortened name is used for every lookup below.
        attributeName = MDFObjectUtil.shortenName(attributeName);
        String currentAttributeValueAsString = null;
        if ( mdfObject.mdfGetValue(attributeName) != null ) {
            currentAttributeValueAsString = mdfObject.mdfGetValue(attributeName).toString();
        }
        Object initialValue = mdfObject.mdfGetClass().mdfGetAttributeInfo(attributeName).getInitialValue();
        if ( initialValue != null ) {
            // Compares the initial value with the string form of the current value, e.g. "0"
            // against an Integer 0 stored as "0".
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
        // The temporary authority stays active only during the merge and ends when the resource is
        // closed, also when the merge throws.
        try (MDFAutoCloseable authority = ((IInternalMDFOutermostPackage)changedMDFObject.mdfGetOutermostPackage()).execWithTemporaryEnabledAuthority()) {
            changedObjectsMerging(changedMDFObject, newAttributes, oldAttributes, bridge);
        }
    }

    /**
     * Loaded objects without read access are replaced by proxies. If the object is not loaded and
     * its UUID is a root UUID, every object in all instances of the reusable container with that
     * version ID is marked as invisible reuse. Other unloaded UUIDs are ignored.
     */
    private void removeNoReadAccessObjects(IInternalMDFOutermostPackage mdfOutermost) {
        IMDFModelBridge<?, ?, ?> bridge = mdfOutermost.getModelBridge();

        for (UUIDInvisibleToParentUUID noReadAccessUUID : _noReadAccessUUIDs) {
            MDFObject mdfObject = mdfOutermost.getElementByUUID(noReadAccessUUID.getUUIDInvisible());

            if (mdfObject != null)
                removeNoReadAccessObject(mdfObject, bridge);
            else {
                //ROOT OBJECT
                ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(noReadAccessUUID.getUUIDInvisible());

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
        outermostPackage.replaceMdfObjectByProxy(mdfObject.getUUID(), //
                mdfObject.getXMIID(), //
                false);
    }

    /**
     * Reads forward relations from the binary stream grouped by source object, one element per
     * source object. Begin codes: -2 starts a new source, -1 ends the stream, >= 0 continues the
     * current source.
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
                _lastCode = _reader.readNextRelationBegin();
            } catch (final IOException e) {
                Log.logException("", e);
            }
        }

        @Override
        public boolean hasNext() {
            try {
                if ( _readNext ) {
                    // -2: a new relation begins
                    while ( _lastCode == -2 ) {
                        _reader.readNextRelation();
                        String srcObjName = _reader.getSourceObject();
                        // The ID is mapped through the changed-ID table before the lookup, so the
                        // lookup uses the current XMIID of changed or added objects.
                        srcObjName = findCorrectMIIDIfChanged(srcObjName);
                        // Only relations to loaded objects shall be handled.
                        final Map<?, ?> xmiid2obj = ((IInternalMDFOutermostPackage) _bridge.getGenericExtend()).getLoadedXMIID2MDFObject();
                        final MDFObject sourceObject = (MDFObject) xmiid2obj.get(srcObjName);
                        if ( sourceObject != null ) {
                            // Breaking out leaves _lastCode at -2, which tells next() that the
                            // first relation of this source has already been read.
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
                        _hasNext = false;
                    }
                }
            } catch (final IOException e) {
                // A read error ends the iteration.
                Log.logException("", e);
                return false;
            }
            // Once reset, repeated hasNext calls return the cached _hasNext without reading again;
            // only next() sets _readNext so the stream moves on.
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
                // Codes >= 0 continue the same source object. The loop ends on -2 (next source) or
                // -1 (end), and that value stays in _lastCode for the next hasNext call.
                _lastCode = _reader.readNextRelationBegin();
                while ( _lastCode >= 0 ) {
                    // dont read next startRelation, because we are already on next relation in contour
                    _reader.readNextRelationContinue(_lastCode);
                    fill(forwardRelationsOfOneSourceObject, sourceObject);
                    _lastCode = _reader.readNextRelationBegin();
                }
            } catch (final IOException e) {
                // On a read error the result may be null or only partly filled.
                Log.logException("", e);
            }

            return forwardRelationsOfOneSourceObject;
        }

        @Override
        public void remove() {
            //not supported
        }

        private void fill(ForwardRelationsOfOneSourceObject forwardRelationsOfOneSourceObject, MDFObject sourceObject) {
            String fullyQualifiedRelationName = _reader.getRelationName();
            boolean noReadAccessTarget = _reader.getRelationTargetNoReadAccess();
            String xmiIdOfRefObj = _reader.getRelationObject();
            xmiIdOfRefObj = findCorrectMIIDIfChanged(xmiIdOfRefObj);
            // Stores the mapped XMIID, not the one from the stream, so later lookups match the
            // current IDs.
            if (noReadAccessTarget) _xmiidsOfNoReadAccessObjects.add(xmiIdOfRefObj);
            String extractedRelName = _bridge.extractMethodName(fullyQualifiedRelationName);
            final MDFRelationInfo relationInfo = sourceObject.mdfGetClass().mdfGetRelationInfo(extractedRelName);
            String xmiIdOfOriginalSrcObj = _reader.getSourceObject();
            String xmiIdOfSrcObj = findCorrectMIIDIfChanged(xmiIdOfOriginalSrcObj);

            boolean isOrdered = relationInfo.isRelationOrderedAndIsOrderRelevant();
            String relationTargetObjectUUID = _reader.getRelationTargetObjectUUID();

            boolean isMultipleAssociation = relationInfo.isToTargetMultiple();
            boolean isCompositeRelation = relationInfo.isToSourceIsComposite();

            if ( isCompositeRelation ) {
                fillCompositeRelation(forwardRelationsOfOneSourceObject, xmiIdOfRefObj, extractedRelName, relationTargetObjectUUID, isMultipleAssociation);
            }
            else {
                fillNonCompositeRelation(forwardRelationsOfOneSourceObject, xmiIdOfRefObj, extractedRelName, relationInfo, isOrdered, relationTargetObjectUUID, isMultipleAssociation);
            }
            assert fullyQualifiedRelationName != null && extractedRelName != null : "Relation name should not be null";
            // Assertions run after the relation has been added, so they only catch a bad entry
            // when assertions are enabled.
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
                boolean isOppositeCompositeRelation = relationInfo.isToTargetIsComposite();
                // The opposite end is composite and the target is already part of the delta model,
                // so the target side sets this relation. Only the name is recorded, which marks
                // the relation as existing without adding a target.
                if (isOppositeCompositeRelation && (_replacedArtifacts.containsChangedOrAddedObject(xmiIdOfRefObj))) {
                    //Target object has already been added before as part of the delta model --> Composite opposite relation will be set by the target object ==> ignore here.
                    forwardRelationsOfOneSourceObject.getAllExistingRelationNames().add(extractedRelName);
                } else {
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
        // Static field, so the value applies to every instance.
        SET_RECREATION_FLAG = doNotSetRecreationFlag;
    }

    /** Returns the replaced artifacts. */
    public ReplacedArtifacts getReplacedArtifacts() {
        return _replacedArtifacts;
    }

    /**
     * Returns the objects which have been replaced during Delta Model Merge.
     */
    public Set<MDFObject> getArtifactsReplaced() {
        // Returns the live set, so callers see and can change later updates.
        return _artifactsReplaced;
    }

    public Set<MDFObject> getArtifactsReplacedNew() {
        return _artifactsReplacedNew;
    }

    /**
     * @return Map from original XMIIDs to revision aware XMIIDs
     */
    public Map<String, String> getBmwToNewXmiId() {
        return _bmwXMIID2NewXMIID;
    }

    /**
     * @return mapping from classifiers to their replacement, cannot be null.
     */
    public ReplacedClassifiers getReplacedClassifiers() {
        return _replacedClassifiers;
    }

    /**
     * Format example: "Foo [UUID: u1 XMIID: x1]".
     */
    private static String getLogOutput(MDFObject mdfObject)
    {
        return new StringBuilder(mdfObject.mdfGetInterfaceClass().getSimpleName()) //
           .append(" [UUID: ") //
           .append(mdfObject.getUUID()) //
           .append(" XMIID: ") //
           .append(mdfObject.getXMIID()) //
           .append("]") //
           .toString();
    }

}
