package vi.mdf.nodsl.modeling.util.comparator;

/**
 * Stores hints for a fine-grained comparator configuration.
 */
public class ComparatorSettings {

	private String _attributeName;

	private boolean _isAscending;

	/**
	 * Not checked when set. RefObjectNameComparator treats 1 (NATURAL_COMPARE) as natural ordering
	 * and any other value as plain string comparison.
	 */
	private int _numericType;

	/**
	 * In RefObjectNameComparator this only affects plain string comparison, since natural
	 * comparison there is always case sensitive.
	 */
	private boolean _isCaseSensitive;

	/**
	 * The accessors are protected, so code outside this package or its subclasses can set values
	 * only through the constructor.
	 */
	protected String getAttributeName() {
		return _attributeName;
	}

	protected void setAttributeName(String attributeName) {
		_attributeName = attributeName;
	}

	protected boolean isAscending() {
		return _isAscending;
	}

	protected void setAscending(boolean isAscending) {
		_isAscending = isAscending;
	}

	protected int getNumericType() {
		return _numericType;
	}

	protected void setNumericType(int numericType) {
		_numericType = numericType;
	}

	protected boolean isCaseSensitive() {
		return _isCaseSensitive;
	}

	protected void setCaseSensitive(boolean isCaseSensitive) {
		_isCaseSensitive = isCaseSensitive;
	}

	/**
	 * Creates a new comparator settings object.
	 * 
	 * @param attributeName
	 *            name of attribute to compare by.
	 * @param isAscending
	 *            flag for sort order.
	 * @param numericType
	 *            string comparison type (natural order sort or string sort).
	 * @param isCaseSensitive
	 *            flag for case sensitive string sorting.
	 */
	public ComparatorSettings(String attributeName, boolean isAscending, int numericType, boolean isCaseSensitive) {
		_attributeName = attributeName;
		_isAscending = isAscending;
		_numericType = numericType;
		_isCaseSensitive = isCaseSensitive;
	}

}
