package vi.mdf.nodsl.modeling.util.comparator;

import aquintos.utilities.comparator.NaturalStringComparator;

import java.util.Comparator;

import javax.jmi.reflect.RefObject;

/**
 * Compares RefObjects by their names.
 */
public class RefObjectNameComparator extends NaturalStringComparator implements Comparator<Object> {

	/**
	 * Default type for comparing strings by default string utilities.
	 */
	public static final int STRING_COMPARE = 0;

	/** Type for comparing numbers and strings. */
	public static final int NATURAL_COMPARE = 1;

	/**
	 * Only NATURAL_COMPARE selects natural ordering. Any other value, not just STRING_COMPARE,
	 * selects plain String comparison.
	 */
	private int _type;

	/** Whether plain string comparison is case sensitive. */
	private boolean _caseSensitive = true;

	/**
	 * Creates a new RefObjectNameComparator with default type
	 * NATURAL_COMPARE.
	 */
	public RefObjectNameComparator() {
		this(NATURAL_COMPARE);
	}

	/**
	 * Creates a new RefObjectNameComparator.
	 * 
	 * @param type
	 *            the type of comparing
	 */
	public RefObjectNameComparator(int type) {
		// This keeps the case-sensitive default.
		_type = type;
	}

	/**
	 * Creates a new RefObjectNameComparator.
	 * 
	 * @param type
	 *            the type of comparing
	 * @param caseSensetive
	 *            if set to {@code true} comparator is case sensitive
	 */
	public RefObjectNameComparator(int type, boolean caseSensetive) {
		_type = type;
		_caseSensitive = caseSensetive;
	}

	/**
	 * Compares two RefObjects or Strings by their names (or a String). This
	 * comparison may be case sensitive or insensitive, depending on the
	 * constructor calling.
	 * 
	 * @param o1
	 *            first RefObject or String
	 * @param o2
	 *            second RefObject or String
	 * @return the result of the natural or plain string comparison, unless a
	 *         <code>null</code> value is get by method
	 *         <code>getValueToCompare(RefObject)</code>.
	 */
	public int compare(Object o1, Object o2) {
		// Operands that are not both Strings are compared as two empty strings. For example, a
		// String against a RefObject, or a SimpleDate against a String, reaches the final
		// comparison with both sides empty.
		String s1 = ""; //$NON-NLS-1$
		String s2 = ""; //$NON-NLS-1$

		if (o1 instanceof RefObject && o2 instanceof RefObject) {
			final RefObject modelElement1 = (RefObject) o1;
			final RefObject modelElement2 = (RefObject) o2;

			final Object value1 = getValueToCompare(modelElement1);
			final Object value2 = getValueToCompare(modelElement2);

			if (isString(value1, value2)) {
				s1 = (String) value1;
				s2 = (String) value2;
			}
			// Null values are settled here and never reach either comparison mode: two nulls are
			// equal, and a single null sorts first.
			if (value1 == null && value2 == null) {
				return 0;
			} else if (value1 == null) {
				return -1;
			} else if (value2 == null) {
				return 1;
			}

		} else {
			if (isString(o1, o2)) {
				s1 = (String) o1;
				s2 = (String) o2;
			}

		}

		// The case flag applies only to plain comparison. Natural comparison always calls the
		// case-sensitive variant from NaturalStringComparator.
		return _type == NATURAL_COMPARE ? compareNaturalCaseSensitive(s1, s2)
				: _caseSensitive ? s1.compareTo(s2) : s1.compareToIgnoreCase(s2);
	}

	private static boolean isString(final Object o1, final Object o2) {
		if (o1 instanceof String && o2 instanceof String) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the name of the RefObject.
	 * 
	 * @param element
	 *            The RefObject, from wich the name is required.
	 * @return Returns the name of element, e.g.
	 *         <code>element.refGetElementName()</code> or <code>null</code>, if
	 *         element is <code>null</code>.
	 */
	protected Object getValueToCompare(final RefObject element) {
		// Subclasses override this to change the compared value. In RefObjectAttribValueComparator
		// it returns a String or a SimpleDate instead of the element name.
		if (element == null) {
			return null;
		}
		return element.refGetElementName();
	}

}
