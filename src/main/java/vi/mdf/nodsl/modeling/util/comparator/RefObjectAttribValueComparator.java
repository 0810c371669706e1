package vi.mdf.nodsl.modeling.util.comparator;

import javax.jmi.reflect.RefObject;

import ru.novosoft.mdf.ext.SimpleDate;

/**
 * A comparator class for RefObjects considering a named attribute and its
 * values. Objects are listed in alphabetic order of the specified attribute
 * values. Therefore, for each object the value of this attribute is retrieved
 * (as a java.lang.String object, or as SimpleDate for date values).
 */
public class RefObjectAttribValueComparator extends RefObjectNameComparator {

	protected String _attributeName;

	protected boolean _isAscending;

	/**
	 * Creates a new comparator for RefObjects instances.
	 * 
	 * @param attributeName
	 *            the name of an attribute of the compared class extension.
	 * @param isAscending
	 *            marks the sort order of the list as ascending or descending
	 * @param numericType
	 *            marks the method of sorting
	 * @param isCaseSensitive
	 *            marks the way string objects are sorted.
	 */
	public RefObjectAttribValueComparator(String attributeName, boolean isAscending, int numericType,
			boolean isCaseSensitive) {
		super(numericType, isCaseSensitive);
		_attributeName = attributeName;
		_isAscending = isAscending;
	}

	@Override
	public int compare(Object o1, Object o2) {
		if (o1 instanceof RefObject && o2 instanceof RefObject) {
			final RefObject modelElement1 = (RefObject) o1;
			final RefObject modelElement2 = (RefObject) o2;
			final Object value1 = getValueToCompare(modelElement1);
			final Object value2 = getValueToCompare(modelElement2);

			// Dates are compared directly only when both values are SimpleDate. Everything else
			// goes to the superclass, which reads both values again through the overridden
			// getValueToCompare.
			if ((value1 instanceof SimpleDate) && (value2 instanceof SimpleDate)) {
				final int result = ((SimpleDate) value1).compareTo((SimpleDate) value2);
				return ascendResult(result);
			}
		}
		final int result = super.compare(o1, o2);
		return ascendResult(result);
	}

	/**
	 * Descending order negates the result, e.g. 3 becomes -3. This also reverses the superclass's
	 * rule that null values sort first.
	 */
	private int ascendResult(int result) {
		if (!_isAscending) {
			return result * -1;
		}
		return result;
	}

	@Override
	protected Object getValueToCompare(final RefObject element) {
		if ((element == null) || (_attributeName == null)) {
			return null;
		}
		Object value = null;
		// If refGetValue throws IllegalArgumentException, it is swallowed and the value stays
		// null, so the element is ordered like one with an unset attribute.
		try {
			value = element.refGetValue(_attributeName);
		} catch (IllegalArgumentException e) {

		}
		// SimpleDate is returned as is so compare can order dates. Any other non-null value
		// becomes its toString, so the superclass compares it as text.
		if ((value instanceof SimpleDate)) {
			return value;
		} else if (value != null) {
			return value.toString();
		}
		return null;
	}
}
