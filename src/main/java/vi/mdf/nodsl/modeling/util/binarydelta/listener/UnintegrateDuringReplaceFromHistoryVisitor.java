package vi.mdf.nodsl.modeling.util.binarydelta.listener;

import aquintos.core.mm.container.MDFCreateChange;
import aquintos.core.mm.container.MDFDeleteChange;
import aquintos.core.mm.container.MDFRelationChange;

import java.util.HashSet;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.container.ModelChangeVisitor;

/**
 * this one will collect added objects and dangling relations
 */
public class UnintegrateDuringReplaceFromHistoryVisitor extends ModelChangeVisitor<Object> 
{
	/**
	 * A delete cancels an earlier create, so only objects still present remain.
	 */
	private Set<MDFObject> _addedObjects = new HashSet<MDFObject>();
	private Set<LostRelation> _lostRelations = new HashSet<LostRelation>();
	
	@Override
	public void handleCreate(Object triggeringContainer, MDFCreateChange<Object> mdfCreateChange) 
	{
		// Null sources are skipped.
		if(mdfCreateChange._source != null)
			_addedObjects.add(mdfCreateChange._source);
	}

	@Override
	public void handleDelete(Object triggeringContainer, MDFDeleteChange<Object> mdfDeleteChange) 
	{
		if(mdfDeleteChange._source != null)
			_addedObjects.remove(mdfDeleteChange._source);
	}

	public Set<MDFObject> getAddedObjects() 
	{
		// The live set is returned, not a copy.
		return _addedObjects;
	}
	
	@Override
	public void handleRelationChange(Object triggeringContainer, MDFRelationChange<Object> mdfRelationChange) 
	{
		// Only changes triggered by an MDFObject are considered, and that object is taken as the
		// relation's source.
		if (triggeringContainer instanceof MDFObject)
		{
			MDFObject source = (MDFObject)triggeringContainer;
			
			MDFObject oldOpposite = mdfRelationChange._oldOpposite;
			MDFObject newOpposite = mdfRelationChange._newOpposite;
			// Replacing one opposite by another, or a change with both opposites null, is ignored.
			if (newOpposite == null && oldOpposite != null) // removal
			{
				// we removed a relation ==> record it as dangling relation
				LostRelation lostRelation = new LostRelation(source, mdfRelationChange._relationInfo.getOppositeRoleName(), oldOpposite);
				_lostRelations.add(lostRelation);
			}
			else if (oldOpposite == null && newOpposite != null) // addition
			{
				// some new relation is added, we should remove the relation from the dangling relations, because we found a matching holder for this relation
				LostRelation lostRelation = new LostRelation(source, mdfRelationChange._relationInfo.getOppositeRoleName(), newOpposite);
				// A removal may have been recorded from either end, so an addition clears both
				// orientations.
				_lostRelations.remove(lostRelation);
				// then we also have to handle the relation in the other direction
				lostRelation = new LostRelation(newOpposite, mdfRelationChange._relationInfo.getName(), source);
				_lostRelations.remove(lostRelation);
			}
		}
	}
	
	/**
	 * @return the _lostRelations
	 */
	public Set<LostRelation> getLostRelations() 
	{
		return _lostRelations;
	}

}
