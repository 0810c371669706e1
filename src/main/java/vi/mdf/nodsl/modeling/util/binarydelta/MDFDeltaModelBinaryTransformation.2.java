package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.deltamodel.IDeltamodelTransformation;
import aquintos.deltamodel.data.IBinaryModelWrapper;
import aquintos.mm.impl.m2m.rm3.core.IOutermostPackage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.RunStates;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {
	
	private boolean _dynamicLoadActive = false;
	private boolean _resetFlagsForExistingObjects = false;  
	private boolean _setIsNewFlagForReusedObjects = false;
	private Set<String> _ignoredObjects = new aquintos.utilities.collections.HashSet();
	private List<String> _addObjectInsteadOfChange = new ArrayList<String>();
	private boolean _replaceNoReadAccessProxies = false;        
	private boolean _ignoreExistingObjects = false;
	private boolean _revertAttributesWithEnabledAuthority = false;   
	private boolean _resolveMDFObjectProxiesByLazyLoading = false;
	private boolean _ignoreMissingRelationEnds = false;
	private boolean _acceptIdenticalObjectsInMultipleDeltas = false;
	private boolean _checkForDefaultValues = false;
	private boolean _mergeObjectWhenLockedByUser = false;
	private boolean _overwriteContextAttributes = false;
	private boolean _takeOverDistributedVolatileAttribute = false;
	private Map<String /*XMIID*/, String> _currentMapOld2NewXMIID = new HashMap<String, String>();

	// util	
		
	private static List<RunStates> createRunStates(RevertEnvironment e) {
		
		// Recalculation and change documentation are always disabled; each further run state is
		// added only when its flag in the environment is set.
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
		// This takes the environment's set itself rather than a copy, so the IDs added further
		// down also land in e._objectsToBeIgnored.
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
        // This may be null; the check below treats null the same as an empty map.
        _currentMapOld2NewXMIID = e._currentMapOld2NewXMIID;  
        _acceptIdenticalObjectsInMultipleDeltas = e._acceptIdenticalObjectsInMultipleDeltas;
        _checkForDefaultValues = e._checkForDefaultValues;
        
        
		if( ! e._skipAnalyser ) {
			// The analyser runs only when no old-to-new XMIID mapping came with the environment
			// (null or empty); with a mapping, no ignore entries or add-instead-of-change entries
			// are derived here.
			if ( _currentMapOld2NewXMIID == null || _currentMapOld2NewXMIID.size() == 0) {
		 		// initialize analyser
				MDFDeltaMergeAnalyser deltaAnalyser = new MDFDeltaMergeAnalyser( modelWrapper, (IOutermostPackage) op, e._mandatoryTypes );
				try {
					// analyse composite relations
					deltaAnalyser.analyseCompositeRelations();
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
					// This appends rather than replaces, so entries from earlier calls on this
					// instance stay in the list.
					_addObjectInsteadOfChange.addAll(deltaAnalyser.getAddInsteadOfChange());

				} finally {
				// This runs even when analysis throws, so the analyser is always finished.
				deltaAnalyser.finish();
				}
			} 
		}
		
	}	

}
