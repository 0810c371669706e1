package vi.mdf.nodsl.modeling.util.binarydelta.listener;

import java.util.Objects;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * A relation that was removed or displaced by a model change: the source object, the name of the
 * role under which the source held the target, and the target object. Two lost relations are equal
 * when source, role name and target are, so a relation removed and added again can be found and
 * dropped from a set of lost relations.
 */
public class LostRelation
{
	private final MDFObject _source;
	
	private final String _roleName;
	
	private final MDFObject _target;
	
	/**
	 * @param source
	 *            the object that held the relation
	 * @param roleName
	 *            the name of the role under which the source held the target
	 * @param target
	 *            the object the relation pointed to
	 */
	public LostRelation(MDFObject source, String roleName, MDFObject target)
	{
		_source = source;
		_roleName = roleName;
		_target = target;
	}
	
	/**
	 * @return the object that held the relation
	 */
	public MDFObject getSource()
	{
		return _source;
	}
	
	/**
	 * @return the name of the role under which the source held the target
	 */
	public String getRoleName()
	{
		return _roleName;
	}
	
	/**
	 * @return the object the relation pointed to
	 */
	public MDFObject getTarget()
	{
		return _target;
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other)
	{
		if(this == other)
		{
			return true;
		}
		if(!(other instanceof LostRelation))
		{
			return false;
		}
		LostRelation castOther = (LostRelation) other;
		return Objects.equals(_source, castOther._source) &&
		        Objects.equals(_roleName, castOther._roleName) &&
		        Objects.equals(_target, castOther._target);
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(_source, _roleName, _target);
	}
}
