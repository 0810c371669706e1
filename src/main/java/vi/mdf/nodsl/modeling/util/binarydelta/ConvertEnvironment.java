package vi.mdf.nodsl.modeling.util.binarydelta;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * environment that holds information in relation to convert operation for binary deltas
 */
public class ConvertEnvironment
{
	private boolean _tagAsRecreatedLocally = false;
	
	private String _pvSuccNumberForInferredIdentity = null;
	
	/**
	 * One set per xmiid, so registering the same relation twice for an object leaves one entry and
	 * the second call returns false.
	 */
	private Map<String, Set<MDFRelationInfo>> _xmiidToRelation = new HashMap<>();
	
	public boolean isTagAsRecreatedLocally()
	{
		return _tagAsRecreatedLocally;
	}
	
	/**
	 * set, if the delta-model contained locally recreated objects
	 * 
	 * @param tagAsRecreatedLocally
	 */
	public void setTagAsRecreatedLocally(boolean tagAsRecreatedLocally)
	{
		_tagAsRecreatedLocally = tagAsRecreatedLocally;
	}
	
	public String getPvSuccNumberForInferredIdentity()
	{
		return _pvSuccNumberForInferredIdentity;
	}
	
	public void setPvSuccNumberForInferredIdentity(String pvSuccNumberForInferredIdentity)
	{
		_pvSuccNumberForInferredIdentity = pvSuccNumberForInferredIdentity;
	}
	
	/**
	 * registers a relation of the given object that should be ignored
	 * 
	 * @return true if the relation was not yet registered
	 */
	public boolean addRelationToIgnore(String xmiid, MDFRelationInfo relation)
	{
		// The set is created on the first registration for an xmiid.
		Set<MDFRelationInfo> existingRelations =
		        _xmiidToRelation.computeIfAbsent(xmiid, v -> new HashSet<>());
		return existingRelations.add(relation);
	}
	
	public boolean isRelationToIgnore(String xmiId, MDFRelationInfo relation)
	{
		// An xmiid that was never registered has no set and counts as not ignored.
		Set<MDFRelationInfo> collection = _xmiidToRelation.get(xmiId);
		
		if(collection != null)
		{
			if(collection.contains(relation))
			{
				return true;
			}
		}
		
		return false;
	}
}
