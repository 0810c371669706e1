package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.core.mm.container.MContainerInstance;
import aquintos.deltamodel.data.IBinaryModelWrapper;
import aquintos.deltamodel.io.IBinaryReader;
import aquintos.log.Log;
import aquintos.mdf.bridge.IMDFModelBridge;
import aquintos.mm.impl.m2m.rm3.core.IOutermostPackage;
import aquintos.uuid.ComposedUUIDParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.RunStates;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Class for analysing the delta to calculate objects without relation to main model.
 */
public class MDFDeltaMergeAnalyser
{
	private final IBinaryReader _deltaModelReader;
	
	private final MDFOutermostPackage _modelRoot;
	
	private final IMDFModelBridge<?, ?, ?> _bridge;
	
	private final MDFDeltaMergeHelper _deltaMergeHelper;
	
	private Map<String, DeltaObjectInfo> _deltaObjects;
	
	private final Collection<String> _typesToKeep;
	
	/**
	 * Constructor method. Initialize of all necessary fields.
	 * 
	 * @param binaryDeltaModelWrapper
	 *            binary delta model wrapper , must not be null
	 * @param modelRoot
	 *            the model root instance must not be null
	 * @param typesToKeep
	 *            list of types everyparent of which must be kept in the result set. Can be null
	 * @throws IOException
	 * 
	 */
	public MDFDeltaMergeAnalyser(IBinaryModelWrapper binaryDeltaModelWrapper, IOutermostPackage<MDFObject> modelRoot,
	        Collection<String> typesToKeep)
	        throws IOException
	{
		// One reader is created here and shared with the helper, so both advance the same stream;
		// finish must be called to release it.
		_deltaModelReader = binaryDeltaModelWrapper.createReader();
		_deltaMergeHelper = new MDFDeltaMergeHelper(_deltaModelReader);
		// The root must be an MDFOutermostPackage, and analyseCompositeRelations also casts it to
		// IInternalMDFOutermostPackage.
		_modelRoot = (MDFOutermostPackage) modelRoot;
		_bridge = _modelRoot.getBridge();
		_deltaObjects = null;
		_typesToKeep = typesToKeep;
	}
	
	/**
	 * Analyse the relations between objects for calculating objects without relation to main model.
	 * 
	 * @throws Exception
	 *             an exception if something went wrong
	 */
	public void analyseCompositeRelations() throws Exception
	{
		List<RunStates> states = new ArrayList<>();
		states.add(RunStates.AUTHORITY_MANAGMENT_DISABLED);
		states.add(RunStates.DISABLED_DYNAMIC_LOAD);
		
		((IInternalMDFOutermostPackage) _modelRoot).runWithStates(new Callable<Object>()
		{
			@Override
			public Object call() throws Exception
			{
				try
				{
					// The reader is consumed in sequence: strings, then objects, then relations in
					// calculate; these calls must stay in this order.
					_deltaModelReader.readStringsByteArray();
					Map<String, DeltaObjectInfo> deltaObjects = _deltaMergeHelper.readContainedObjectsFromDelta();
					calculate(deltaObjects);
				}
				catch(IOException e)
				{
					// Read errors are logged and rethrown to the caller.
					Log.logException("unexpected error while reading/analizing binary-delta", e);
					throw e;
				}
				return null;
			}
		}, states, Collections.emptyMap());
	}
	
	/**
	 * Private do method for the analysing of composite relations.
	 * 
	 * @param deltaObjects
	 *            the map with information about delta objects
	 * @throws IOException
	 */
	private void calculate(Map<String, DeltaObjectInfo> deltaObjects) throws IOException
	{
		// Stored before the relation loop, so a read failure during the loop leaves a partly
		// analysed map visible to the getters.
		_deltaObjects = deltaObjects;
		
		// -2 reads a full relation, a value of 0 or more continues with that code, and any other
		// value ends the loop.
		for(int code = _deltaModelReader.readNextRelationBegin(); code == -2 || code >= 0; code = _deltaModelReader
		        .readNextRelationBegin())
		{
			if(code == -2)
			{
				_deltaModelReader.readNextRelation();
			}
			else if(code >= 0)
			{
				_deltaModelReader.readNextRelationContinue(code);
			}
			
			// Relations whose source is not a read delta object are consumed but otherwise
			// ignored.
			DeltaObjectInfo objInfo = deltaObjects.get(_deltaModelReader.getSourceObject());
			if(objInfo != null)
			{
				boolean isOppositeComposite = _bridge.isOppositeComposite(_deltaModelReader.getRelationName());
				if(isOppositeComposite)
				{
					// A later opposite-composite relation of the same source replaces an earlier
					// parent, possibly with null.
					DeltaObjectInfo parent = deltaObjects.get(_deltaModelReader.getRelationObject());
					objInfo.setParent(parent);
				}
				
				if(!objInfo.hasRefenceToModel())
				{
					// relation to workspace/reuse
					MContainerInstance<?> containerInstance = _modelRoot
					        .getReusedContainerByUUID(ComposedUUIDParser.extractContextUUID(objInfo.getUuid()));
					if(containerInstance != null)
					{
						objInfo.hasRefenceToModel(true);
					}
					else if(isOppositeComposite
					        && _modelRoot.getElementByXmiId(_deltaModelReader.getRelationObject()) != null)
					{
						// relation to main model
						objInfo.hasRefenceToModel(true);
					}
				}
			}
		}
		
		// Class names are lower-cased before lookup, so typesToKeep must hold lower-case entries
		// to match.
		if(_typesToKeep != null && !_typesToKeep.isEmpty())
		{
			Collection<DeltaObjectInfo> values = _deltaObjects.values();
			for(DeltaObjectInfo deltaObjectInfo : values)
			{
				if(!deltaObjectInfo.hasRefenceToModel() &&
				        _typesToKeep.contains(deltaObjectInfo.getClassName().toLowerCase()))
				{
					// relation to preserve whole parent chain
					deltaObjectInfo.hasRefenceToModel(true);
					// Kept objects are added instead of changed even when they were changed
					// objects in the delta.
					deltaObjectInfo.setAddInsteadOfChanged(true);
					
					DeltaObjectInfo parent = deltaObjectInfo.getParent();
					// The walk stops at the first parent already referencing the model; because
					// each parent is flagged before moving on, a parent cycle also ends.
					while(parent != null && !parent.hasRefenceToModel())
					{
						MDFObject mdfTargetObject = _modelRoot.getElementByXmiId(parent.getXmiid());
						// Only parents missing from the model root are added; parents found there
						// are just kept.
						if(mdfTargetObject == null)
						{
							parent.setAddInsteadOfChanged(true);
						}
						parent.hasRefenceToModel(true);
						parent = parent.getParent();
					}
				}
			}
		}
	}
	
	/**
	 * Get a list of xmiids of objects without relations to main model from map.
	 * 
	 * @return list of xmiids
	 */
	public Collection<String> getXmiIdsOfObjectsWithoutRelationsToMainModel()
	{
		// Null until calculate has run. Results follow HashMap iteration order, which is not
		// stable.
		if(_deltaObjects == null)
		{
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<>();
		for(DeltaObjectInfo objInfo : _deltaObjects.values())
		{
			if(!objInfo.hasRefenceToModel())
			{
				result.add(objInfo.getXmiid());
			}
		}
		return result;
	}
	
	/**
	 * Get the list of objects without relations to main model from map.
	 * 
	 * @return list of objects without relations
	 */
	public Collection<DeltaObjectInfo> getObjectsWithoutRelationsToMainModel()
	{
		if(_deltaObjects == null)
		{
			return Collections.emptyList();
		}
		List<DeltaObjectInfo> result = new ArrayList<>();
		for(DeltaObjectInfo objInfo : _deltaObjects.values())
		{
			if(!objInfo.hasRefenceToModel())
			{
				result.add(objInfo);
			}
		}
		return result;
	}
	
	/**
	 * @return list of xmiids that should be added
	 */
	public Collection<? extends String> getAddInsteadOfChange()
	{
		if(_deltaObjects == null)
		{
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<>();
		for(DeltaObjectInfo objInfo : _deltaObjects.values())
		{
			if(objInfo.getAddInsteadOfChange())
			{
				result.add(objInfo.getXmiid());
			}
		}
		return result;
	}
	
	/**
	 * This method is needed for freeing resources.
	 */
	public void finish()
	{
		if(_deltaModelReader == null)
		{
			return;
		}
		try
		{
			// Errors on closing are logged, not thrown.
			_deltaModelReader.finish();
		}
		catch(IOException e)
		{
			Log.logException("", e);
		}
	}
}
