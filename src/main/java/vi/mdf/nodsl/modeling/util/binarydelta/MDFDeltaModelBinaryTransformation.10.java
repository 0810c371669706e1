package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.deltamodel.IDeltamodelTransformation;
import aquintos.mdf.mmregistry.IDeltaModelReplaceTransformationTypeOfContainerProvider;
import aquintos.utilities.LRUCache;
import aquintos.utilities.Pair;
import com.elredor.generalStore.model.IModelBridge;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.impl.MDFRelationInfo;

public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {

    
    
    /**
     * Maps old xmi ids to new ones. This is a separate map from the one of the same name in
     * RevertEnvironment.
     */
    private Map<String, String> _currentMapOld2NewXMIID = new HashMap<>();

    /**
     * Keeps the outgoing relations of one source object, split by composite or not and by single
     * or many targets. Each target is stored as an xmi id and uuid pair.
     */
    private static class ForwardRelationsOfOneSourceObject {
        
        //relations where only one target exists
        //Maps from rel name to xmiid and uuid of target object
        private Map<String, Pair<String, String>> _nonCompositeRelNameToSingleTargetObject             = new HashMap<>();
        /**
         * Like the non-composite map, a repeated relation name overwrites the previous target.
         */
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
        
       

        private String _srcObjectName;

        public ForwardRelationsOfOneSourceObject(String srcObjectName) { 
          _srcObjectName = srcObjectName;
        }

        /**
         * These getters hand out the live maps and set. Entries put directly into a map are not
         * reflected in the set of existing relation names.
         */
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

        public void addNonCompositeRelNameToSingleTargetObject(String relName, String xmiId, String uuid) {
            // A second call with the same relation name replaces the earlier target, so only the
            // last one survives.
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
        
        public void addRelNameToNonCompositeUnorderedTargetObjects(String relName, String xmiIdOfTargetObject, String uuidOfTargetObject) {

            // Targets are appended in call order and never deduplicated. The relation name is
            // registered only when the list is first created, which is enough because the name set
            // ignores repeats.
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
         * Collects targets from the composite, ordered and unordered list maps, in that order, and
         * returns getValue1 of each pair, which the add methods fill with the xmi id. The
         * single-target maps are not consulted. An unknown name gives an empty list, and a target
         * listed in two maps appears twice.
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
    private static final class ObjectInfo {

        private String _xmiid;
        private String _uuid;
        private String _name;
        private String _className;


    }
    
    enum RelationMergeMode {
        COMPLETE,MERGE,ADD_ONLY,SKIP;
    }
    
    /**
     * Bundles the options of one revert run. The field initializers are the defaults, and every
     * instance creates its own maps, sets and delta model, so two default environments start
     * without shared mutable collections.
     */
    public static class RevertEnvironment {

        private static final TypeLocalizationCandidateComparator TYPE_LOCALIZATION_CANDIDATE_COMPARATOR = new TypeLocalizationCandidateComparator();
        private boolean _revertWithRecreatedLocally = false;
        private boolean _onlyPreserveTypeOfEnds = false;
        private boolean _ignoreExistingObjects = false;
        private boolean _ignoreNotLoadedObjects = false;
        /**
         * This is the aquintos.utilities.collections HashSet, not the java.util one imported
         * above.
         */
        private Set<String> _objectsToBeIgnored = new aquintos.utilities.collections.HashSet<>();
        private Map<String, Map<String, Collection<String>> > _relationsToBeIgnored = new HashMap<>();
        private boolean _enabledLazyLoading = false;
        private boolean _disabledEventPolicy = false;
        /**
         * Unlike most flags here, this one defaults to true, as do revert with disabled lazy
         * loading, disabled container sync, context attribute overwrite, DB concerning flag
         * merging, multiple root logging and taking over distributed volatile attributes.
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
        private boolean _overwriteContextAttributes = true;
        private boolean _considerDenyAttributeCopyContext = false;
        private boolean _resolveMDFObjectProxiesByLazyLoading = false;
        private Pair<String, String> _typeUUIDOfRootSrcObjectToXMIIDOfNewParent = null;
        private boolean _syncContainerDisabled = true;
        private boolean _alwaysAddInsteadOfChange = false;
        /**
         * Immutable empty set until replaced, so adding to it throws
         * UnsupportedOperationException.
         */
        private Collection<String> _mandatoryTypes = Collections.emptySet();
        private boolean _ignoreMissingRelationEnds = false;
        private boolean _resetFlagsForExistingObjects = false;
        private boolean _mergeDbConcerningObjectFlags = true;
        private boolean _logMultipleRootsAfterMerge = true;
        private Map<String,String> _currentMapOld2NewXMIID = new HashMap<String,String>();
        private boolean _acceptIdenticalObjectsInMultipleDeltas = false;
        private boolean _alwaysMergeRelations = false;
        private boolean _collectModelChanges = false;
        /**
         * Without an initializer this starts as false, the same as the flags set explicitly to
         * false.
         */
        private boolean _checkForDefaultValues;
        private boolean _enableAddNewArtifactsToScope= false;
        /**
         * Each environment creates its own delta model.
         */
        private MDFDeltamodel _deltaModel = new MDFDeltamodel();
        private Map<String, Collection<String>> _attributesToIgnore = new HashMap<>();
        private int _objectFlagsToIgnore = 0;
        private boolean _skipAnalyser = false;
        private boolean _takeOverDistributedVolatileAttribute = true;
        private boolean _preserveCompatibleTypesOfs;
        private IDeltaModelReplaceTransformationTypeOfContainerProvider.AdditionalArtifactsContainer _additionalArtifactsContainer;
        private boolean _headReplaceFromPredecessor = false;
        private MDFObject _baseObjectToRevert;
        /**
         * Ordering and duplicate detection come from the comparator, so two candidates it ranks
         * equal are kept only once, even if equals says they differ.
         */
        private Set<TypeLocalizationCandidate> _typeLocalizationCandidates = new TreeSet<>(TYPE_LOCALIZATION_CANDIDATE_COMPARATOR);
        
        public static RevertEnvironment createDefaultRevertEnvironment() {
            return new RevertEnvironment();
        }
        
        /**
         * Generates an environment which can be used to merge a client side diff into a server model.
         * 
         * @return Returns a starting point for a revert environment to merge a client commit into server model.
         */
        public static RevertEnvironment getMergeClientCommitInServerModel() {
        	// Starts from the defaults and changes only the settings below. Each call returns a
        	// new, independent environment.
        	RevertEnvironment revertEnvironment = RevertEnvironment.createDefaultRevertEnvironment();
			// Replaces the default HashMap with an immutable empty map, so any later put into this
			// map throws UnsupportedOperationException until the setter is called again.
			revertEnvironment.setMissingXmiToExistingUUIDMap(Collections.emptyMap());
			// Null is already the default; the call keeps the merge setup explicit.
			revertEnvironment.setTypeUUIDOfRootSrcObjectToXMIIDOfNewParent(null);
			revertEnvironment.setRevertAttributesWithExplicitlyEnabledAuthority(true);
			revertEnvironment.setIsNewFlagForReusedObjects(true);
			revertEnvironment.setEnableLRSCalculation(true);
			// Turns off merging of DB concerning object flags, which defaults to true.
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

        /**
         * Stores the caller's map itself, not a copy, so later changes by the caller are seen
         * here.
         */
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
         * Builds the source to target to relation name nesting on demand. Adding the same triple
         * twice leaves one entry, as the innermost collection is a HashSet.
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

        /**
         * Sets the flag read by isHeadReplaceFromPredecessor.
         */
        public void setHeadReplace(boolean isHeadReplaceFromPredecessor) {
            this._headReplaceFromPredecessor = isHeadReplaceFromPredecessor;
        }

        public MDFObject getBaseObjectToRevert() {
            return _baseObjectToRevert;
        }

        public void setBaseObjectToRevert(MDFObject baseObjectToRevert) {
            this._baseObjectToRevert = baseObjectToRevert;
        }
        
        /**
         * Returns the live sorted set, so additions by callers go through the same comparator.
         */
        public Set<TypeLocalizationCandidate> getTypeLocalizationCandidates() {
           return this._typeLocalizationCandidates;
        }
    }

    /**
     * Answers whether a relation end carries a typeOf-like or forced copy context tag, caching the
     * answer in this instance per package, class name and relation name.
     */
    public static final class TypeOfOrForcedAssociationChecker {
        
        /**
         * At most 2000 answers are kept. An evicted entry is recomputed on the next call, so
         * eviction changes cost, not results.
         */
        private LRUCache<AssociationCacheKey, Boolean> _typeOfOrForcedAssociationEndCache = new LRUCache<>(2000);
        public boolean isTypeOfOrForcedAssociationEnd(MDFOutermostPackage outermostPackage, String mdfClassName, String shortRelName) {
            // The cache key holds the class local name here, while the overload taking an MDFClass
            // keys by the qualified MOF name, so the two overloads only share an entry when both
            // names match.
            return _typeOfOrForcedAssociationEndCache.computeIfAbsent(new AssociationCacheKey(outermostPackage, mdfClassName, shortRelName), (key) -> {
                MDFClass<? extends MDFObject> mdfClass = resolveMDFClassFromName(outermostPackage, mdfClassName);
                return isTypeOfLikeOrForced(mdfClass.mdfGetRelationInfo(shortRelName));
            });
        }

        private MDFClass<? extends MDFObject> resolveMDFClassFromName(MDFOutermostPackage outermostPackage, String mdfClassName) {
            IModelBridge<MDFObject, Object, Object, Object> bridge = outermostPackage.getBridge();
            // asSubclass throws ClassCastException if the class found for the local name is not an
            // MDFObject subtype.
            Class<? extends MDFObject> classFromLocalName = bridge.getClassFromLocalName(mdfClassName).asSubclass(MDFObject.class);
            MDFClass<? extends MDFObject> mdfClass = outermostPackage.getMetaObjectProxyFromInterface(classFromLocalName);
            return mdfClass;
        }

        public boolean isTypeOfOrForcedAssociationEnd(MDFClass<? extends MDFObject> mdfClass, String relationName) {
            return _typeOfOrForcedAssociationEndCache.computeIfAbsent(new AssociationCacheKey(mdfClass.mdfGetOutermostPackage(), mdfClass.mdfGetQualifiedMofName(), relationName), (key) -> {
              return isTypeOfLikeOrForced(mdfClass.mdfGetRelationInfo(relationName));  
            });
        }

        /**
         * Returns true as soon as one association end tag is FORCE_COPY_CONTEXT (compared by
         * identity) or is contained in TYPEOF_OR_TYPEOF_LIKE. An end with no tags yields false.
         * Every tag is cast to MDFTag, so any other element type throws ClassCastException.
         */
        private static boolean isTypeOfLikeOrForced(final MDFRelationInfo info) {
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
