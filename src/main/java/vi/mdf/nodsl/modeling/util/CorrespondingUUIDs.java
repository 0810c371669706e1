/*
 * Holds an unordered pair of UUID strings as a value object; create puts the lexically smaller
 * string first, so create(a, b) and create(b, a) compare equal and hash alike, which lets the pair
 * serve as a map key or set element.
 */
package vi.mdf.nodsl.modeling.util;

class CorrespondingUUIDs {
	private String _uuid1;

	private String _uuid2;

	public CorrespondingUUIDs(String uuid1, String uuid2) {
		_uuid1 = uuid1;
		_uuid2 = uuid2;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field hashes as 0, which agrees with equals treating two null fields as equal.
		result = prime * result + ((_uuid1 == null) ? 0 : _uuid1.hashCode());
		result = prime * result + ((_uuid2 == null) ? 0 : _uuid2.hashCode());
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
		CorrespondingUUIDs other = (CorrespondingUUIDs) obj;
		if (_uuid1 == null) {
			if (other._uuid1 != null)
				return false;
		} else if (!_uuid1.equals(other._uuid1))
			return false;
		if (_uuid2 == null) {
			if (other._uuid2 != null)
				return false;
		} else if (!_uuid2.equals(other._uuid2))
			return false;
		return true;
	}

	public String getUuid1() {
		return _uuid1;
	}

	public String getUuid2() {
		return _uuid2;
	}

	@Override
	public String toString() {
		return new StringBuilder("uuid1: ").append(_uuid1).append(", uuid2: ")
				.append(_uuid2).toString();
	}

	/**
	 * Both arguments must be non-null, since uuid1.compareTo is called; equal strings take the
	 * else branch and give the same pair either way.
	 */
	public static CorrespondingUUIDs create(String uuid1, String uuid2) {
		String smallerUUID;
		String largerUUID;
		if (uuid1.compareTo(uuid2) < 0) {
			smallerUUID = uuid1;
			largerUUID = uuid2;
		} else {
			smallerUUID = uuid2;
			largerUUID = uuid1;
		}
		return new CorrespondingUUIDs(smallerUUID, largerUUID);
	}
}
