/*
 * Pairs an object that owns rich text with the name of the feature holding it, so the two can be
 * carried together, and defines the clipboard flavor for that transfer.
 */
package vi.mdf.nodsl.modeling.util.transfer;

import java.awt.datatransfer.DataFlavor;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRichText;

public class MDFRichTextCopyWrapper {
    /**
     * Flavor whose representation class is MDFRichText; the string is its human-readable name.
     */
    public static final DataFlavor RICHTEXT_FLAVOR = new DataFlavor(MDFRichText.class, "PREEvision.MDFRichTextTransfer");

    private MDFObject _richTextOwner;
    private String _richTextfeatureName;

    public MDFRichTextCopyWrapper(MDFObject richTextOwner, String richTextfeatureName) {
        _richTextOwner = richTextOwner;
        _richTextfeatureName = richTextfeatureName;
    }

    public MDFObject getRichTextOwner() {
        return _richTextOwner;
    }

    public String getRichTextfeatureName() {
        return _richTextfeatureName;
    }
}
