package vi.mdf.nodsl.modeling.util.filesupport.richtext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.novosoft.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;

/**
 * This Object contains a list of MDFRichText objects which are to be loaded when transfering them.
 */
public class LoadableRichTextTransferData {

	/** The list of MDFRichText objects which are to be loaded efficiently. */
	private final List< MDFRichText > _loadabelRichTexts = new ArrayList< MDFRichText > ();

	/**
	 * Instantiates a new loadable rich text transfer data.
	 *
	 * @param richText the rich text to transfer
	 */
	public LoadableRichTextTransferData ( MDFRichText richText ) {
		this._loadabelRichTexts.add ( richText );
	}

	/**
	 * Instantiates a new loadable rich text transfer data.
	 *
	 * @param richTexts the rich texts to transfer
	 */
	public LoadableRichTextTransferData ( Collection< MDFRichText > richTexts ) {
		// A null collection throws NullPointerException; null elements are kept.
		this._loadabelRichTexts.addAll ( richTexts );
	}

	/**
	 * Gets the context id of the first rich text.
	 *
	 * @return the context id
	 */
	public String getContextId () {
		// Only the first entry decides; an empty list or a null first entry gives null, and later
		// entries are never consulted.
		if ( this._loadabelRichTexts.isEmpty () ) {
			return null;
		} else {
			MDFRichText richText = this._loadabelRichTexts.get ( 0 );

			if ( richText == null ) {
				return null;
			} else {
				return MDFContextUtil.getContextID ( richText.getOutermostPackage () );
			}
		}
	}


	/**
	 * Gets the loadable rich texts.
	 *
	 * @return the loadable rich texts
	 */
	public List< MDFRichText > getLoadableRichTexts () {
		// Returns the internal list, so changes by callers change this object.
		return this._loadabelRichTexts;
	}

}
