package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * The MDFObject in the state before not yet exist 
 * 
 */
public class CorruptTypeOfs {
	/**
	 * Insertion order is kept; the same type may be added twice.
	 */
	private Collection<MDFObject> _types = new ArrayList<>();
	
	/**
	 * Add the corrupt type
	 * 
	 * @param type the type
	 */
	public void add(final MDFObject type) {
		_types.add(type);
	}

	/**
	 * @return The types which is corrupted
	 */
	public Collection<MDFObject> getTypes() {
		// The read-only view reflects later additions.
		return Collections.unmodifiableCollection(_types);
	}

	/**
	 * @return true, if this object defines no corrupt types
	 */
	
	public boolean isEmpty() {
		return _types.isEmpty();
	}

}
