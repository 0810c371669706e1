package vi.mdf.nodsl.modeling.util.binarydelta;

import java.util.Objects;

/**
 * One attribute value as read from a binary delta model or taken from a model object: the
 * attribute name, its value in string form and, for localized attributes, the language tag of the
 * value and whether that locale is relevant for versioning. Two attributes are equal when all four
 * parts are equal, so a set holds one entry per name, value and locale.
 */
public class BinaryDeltaAttribute
{
	private final String _name;
	
	private final String _value;
	
	private final String _locale;
	
	private final boolean _svnRelevant;
	
	/**
	 * Creates an attribute value without locale.
	 * 
	 * @param name
	 *            the attribute name
	 * @param value
	 *            the value in string form, may be null
	 */
	public BinaryDeltaAttribute(String name, String value)
	{
		this(name, value, null, false);
	}
	
	/**
	 * Creates an attribute value of a localized attribute.
	 * 
	 * @param name
	 *            the attribute name
	 * @param value
	 *            the value in string form, may be null
	 * @param locale
	 *            the language tag of the value, null if the value has no locale
	 * @param svnRelevant
	 *            whether the locale of the value is relevant for versioning
	 */
	public BinaryDeltaAttribute(String name, String value, String locale, boolean svnRelevant)
	{
		_name = name;
		_value = value;
		_locale = locale;
		_svnRelevant = svnRelevant;
	}
	
	/**
	 * @return the attribute name
	 */
	public String getName()
	{
		return _name;
	}
	
	/**
	 * @return the value in string form, may be null
	 */
	public String getValue()
	{
		return _value;
	}
	
	/**
	 * @return the language tag of the value, null if the value has no locale
	 */
	public String getLocale()
	{
		return _locale;
	}
	
	/**
	 * @return whether the locale of the value is relevant for versioning
	 */
	public boolean isSvnRelevant()
	{
		return _svnRelevant;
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
		if(!(other instanceof BinaryDeltaAttribute))
		{
			return false;
		}
		BinaryDeltaAttribute castOther = (BinaryDeltaAttribute) other;
		return _svnRelevant == castOther._svnRelevant &&
		        Objects.equals(_name, castOther._name) &&
		        Objects.equals(_value, castOther._value) &&
		        Objects.equals(_locale, castOther._locale);
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(_name, _value, _locale, _svnRelevant);
	}
}
