package vi.mdf.nodsl.modeling.util.comparator;

import java.util.Comparator;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * This comparator compares two MDFObjects by their name.
 */
public class MDFObjectNameComparator implements Comparator<MDFObject> {

	/**
	 * Compares two MDFObjects by their names.
	 * 
	 * @param o1
	 *            the first MDFObject.
	 * @param o2
	 *            the second MDFObject.
	 * @return a negative integer, if o1 &lt; o2, a positive integer, if o1 &gt;
	 *         o2 and 0, if o1 = o2.
	 */
	public int compare(MDFObject o1, MDFObject o2) {
		String name1 = o1.mdfGetName();
		// A null first name ranks lower, or equal if the second name is null too. A null second name
		// ranks higher.
		if (name1 == null)
			return o2.mdfGetName() == null ? 0 : -1;
		String name2 = o2.mdfGetName();
		if (name2 == null)
			return 1;
		if (name1.equals(name2))
			return 0;
		return name1.compareTo(name2);
	}
}
