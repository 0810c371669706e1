package vi.mdf.nodsl.modeling.util.richtext;

/**
 * Model a formatted text content
 * 
 */
public class TextContent
{
	/**
	 * The defaults of false, null and 0 mean "no explicit formatting", and isSimpleText depends on
	 * that.
	 */
	private String _text;
	private boolean _bold;
	private boolean _italic;
	private boolean _underlined;
	private boolean _strikedOut;
	private String _fontName;
	/**
	 * Values below 1 count as no font size.
	 */
	private int _fontSize;
	private String _color;

	/**
	 * default constructor
	 */
	public TextContent()
	{
	}

	/**
	 * constructor setting text
	 * 
	 * @param text
	 *          text
	 */
	public TextContent(String text)
	{
		_text = text;
	}

	/**
	 * @return true if content is bold, else false
	 */
	public boolean isBold()
	{
		return _bold;
	}

	/**
	 * @return true if content is italic, else false
	 */
	public boolean isItalic()
	{
		return _italic;
	}

	/**
	 * @return true if content is underlined, else false
	 */
	public boolean isUnderlined()
	{
		return _underlined;
	}

	/**
	 * @return font name if content is differently formatted, else null
	 */
	public String getFontName()
	{
		return _fontName;
	}

	/**
	 * @return font size if content is differently formatted, else 0
	 */
	public int getFontSize()
	{
		return _fontSize;
	}

	/**
	 * @return text color if content is differently formatted, else null
	 */
	public String getColor()
	{
		return _color;
	}

	/**
	 * @return the text content
	 */
	public String getText()
	{
		return _text;
	}

	/**
	 * @return true if we have only information about the text and not about the
	 *         formatting, else false
	 */
	public boolean isSimpleText()
	{
		// The text itself is ignored here. After the default constructor this is true, because the
		// font size is 0 and so counts as unset.
		return !_bold && !_italic && !_underlined && !_strikedOut && _fontName == null && _fontSize < 1 && _color == null;
	}

	/**
	 * sets the text content
	 * 
	 * @param text
	 *          text content
	 */
	public void setText(String text)
	{
		_text = text;
	}

	/**
	 * @param bold
	 *          true if content should be bold, else false
	 */
	public void setBold(boolean bold)
	{
		_bold = bold;
	}

	/**
	 * @param italic
	 *          true if content should be italic, else false
	 */
	public void setItalic(boolean italic)
	{
		_italic = italic;
	}

	/**
	 * @param underlined
	 *          true if content should be underlined, else false
	 */
	public void setUnderlined(boolean underlined)
	{
		_underlined = underlined;
	}

	/**
	 * @param fontName
	 *          font name the content should be formatted with
	 */
	public void setFontName(String fontName)
	{
		_fontName = fontName;
	}

	/**
	 * @param fontSize
	 *          font size the content should be formatted with
	 */
	public void setFontSize(int fontSize)
	{
		_fontSize = fontSize;
	}

	/**
	 * @param color
	 *          text color the content should be formatted with
	 */
	public void setColor(String color)
	{
		_color = color;
	}

	/**
	 * @return true if content should be striked out, else false
	 */
	public boolean isStrikedOut()
	{
		return _strikedOut;
	}

	/**
	 * @param strikedOut
	 *          true if content should be striked out, else false
	 */
	public void setStrikedOut(boolean strikedOut)
	{
		_strikedOut = strikedOut;
	}

	/**
	 * Clones this text content, but without text.
	 */
	public TextContent cloneFormat()
	{
		// The copy's text stays null. Only the formatting fields carry over, so changes to the
		// copy do not affect this instance.
		TextContent textContent = new TextContent();
		textContent.setBold(_bold);
		textContent.setColor(_color);
		textContent.setFontName(_fontName);
		textContent.setFontSize(_fontSize);
		textContent.setItalic(_italic);
		textContent.setStrikedOut(_strikedOut);
		textContent.setUnderlined(_underlined);
		return textContent;
	}
}
