/*
 * Key for cached association data, made of an outermost package, an MDF class name and a target
 * role name. Equal triples give equal keys, so they can be used in hash-based maps.
 */
package vi.mdf.nodsl.modeling.util.binarydelta;

import java.util.Objects;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * used for the association-cache to store informations about association for a given:
 * - outermost package
 * - MDF-class
 * - role-target
 */
public class AssociationCacheKey
{
	private MDFOutermostPackage _outermostPackage;
	
	private String _mdfClassName;
	
	private String _targetRoleName;
	
	
	public AssociationCacheKey(MDFOutermostPackage outermostPackage, String mdfClassName, String targetRoleName)
	{
		_outermostPackage = outermostPackage;
		_mdfClassName = mdfClassName;
		_targetRoleName = targetRoleName;
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other)
	{
		// The instanceof check also rejects null, so equals(null) returns false.
		if(!(other instanceof AssociationCacheKey))
		{
			return false;
		}
		AssociationCacheKey castOther = (AssociationCacheKey) other;
		// Each part is compared with Objects.equals, so a null part matches only another null
		// part.
		if(Objects.equals(_outermostPackage, castOther._outermostPackage) &&
		        Objects.equals(_mdfClassName, castOther._mdfClassName) &&
		        Objects.equals(_targetRoleName, castOther._targetRoleName))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Hashes the same three fields that equals compares. They are assigned only in the
		// constructor, so the hash stays stable while the key sits in a map.
		return Objects.hash(_outermostPackage, _mdfClassName, _targetRoleName);
	}
}
