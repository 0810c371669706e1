package vi.mdf.nodsl.modeling.util.binarydelta;

import java.util.Objects;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * A type-of relation filled during a revert that may point into a foreign submodel context: the
 * type (the relation target), the instance (the relation source) and the relation. The revert
 * queues such candidates, and {@link TypeLocalizer} moves the type into the instance's submodel
 * context where that is necessary. Two candidates are equal when type, instance and relation are.
 */
public class TypeLocalizationCandidate
{
	private final MDFObject _type;
	
	private final MDFObject _instance;
	
	private final MDFRelationInfo _relationInfo;
	
	/**
	 * @param type
	 *            the type, i.e. the target of the type-of relation
	 * @param instance
	 *            the instance, i.e. the source of the type-of relation
	 * @param relationInfo
	 *            the relation from the instance to the type
	 */
	public TypeLocalizationCandidate(MDFObject type, MDFObject instance, MDFRelationInfo relationInfo)
	{
		_type = type;
		_instance = instance;
		_relationInfo = relationInfo;
	}
	
	/**
	 * @return the type, i.e. the target of the type-of relation
	 */
	public MDFObject getType()
	{
		return _type;
	}
	
	/**
	 * @return the instance, i.e. the source of the type-of relation
	 */
	public MDFObject getInstance()
	{
		return _instance;
	}
	
	/**
	 * @return the relation from the instance to the type
	 */
	public MDFRelationInfo getRelationInfo()
	{
		return _relationInfo;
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
		if(!(other instanceof TypeLocalizationCandidate))
		{
			return false;
		}
		TypeLocalizationCandidate castOther = (TypeLocalizationCandidate) other;
		return Objects.equals(_type, castOther._type) &&
		        Objects.equals(_instance, castOther._instance) &&
		        Objects.equals(_relationInfo, castOther._relationInfo);
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(_type, _instance, _relationInfo);
	}
}
