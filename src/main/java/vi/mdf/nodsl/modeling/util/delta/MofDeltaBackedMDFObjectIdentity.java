/*
 * Value object that pairs an XMI id with a flag saying whether deleted objects are handled as not
 * removed. Instances come only from the static factories, and equals and hashCode both use both
 * fields, so the pair can serve as a key in hash-based collections.
 */
package vi.mdf.nodsl.modeling.util.delta;

/**
 * Identity of an MDF object given by its XMI id and whether deleted
 * objects are handled as not removed
 */
public class MofDeltaBackedMDFObjectIdentity {

	private String _xmiid;
	private boolean _handleDeletedAsNotRemoved;
	
	/**
	 * Private, so build and buildWithPersistentDeleted are the only ways to get an instance.
	 */
	private MofDeltaBackedMDFObjectIdentity(String xmiid, boolean deleted) {
		_xmiid = xmiid;
		_handleDeletedAsNotRemoved = deleted;
	}
	

	public String getXmiid() {
		return _xmiid;
	}

	public boolean isHandleDeletedAsNotRemoved() {
		return _handleDeletedAsNotRemoved;
	}

	
	/**
	 * Gives the flag false, while buildWithPersistentDeleted gives true, so the same XMI id yields
	 * two identities that are not equal.
	 */
	public static MofDeltaBackedMDFObjectIdentity build(String xmiid) {
		return build(xmiid, false);
	}
	
	public static MofDeltaBackedMDFObjectIdentity buildWithPersistentDeleted(String xmiid) {
		MofDeltaBackedMDFObjectIdentity result;
		result = new MofDeltaBackedMDFObjectIdentity(xmiid, true);
		return result;
	}
	
	private static MofDeltaBackedMDFObjectIdentity build(String xmiid, boolean handleDeletedAsNotRemoved) {
		MofDeltaBackedMDFObjectIdentity result;
		result = new MofDeltaBackedMDFObjectIdentity(xmiid, handleDeletedAsNotRemoved);
		return result;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false. A null id adds 0,
		// which matches equals treating two null ids as equal.
		result = prime * result + (_handleDeletedAsNotRemoved ? 1231 : 1237);
		result = prime * result + ((_xmiid == null) ? 0 : _xmiid.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MofDeltaBackedMDFObjectIdentity other = (MofDeltaBackedMDFObjectIdentity) obj;
		if (_handleDeletedAsNotRemoved != other._handleDeletedAsNotRemoved)
			return false;
		if (_xmiid == null) {
			if (other._xmiid != null)
				return false;
		} else if (!_xmiid.equals(other._xmiid))
			return false;
		return true;
	}
	
	
}
