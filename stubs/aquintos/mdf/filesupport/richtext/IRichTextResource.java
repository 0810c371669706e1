package aquintos.mdf.filesupport.richtext;

import aquintos.mdf.filesupport.IMDFResource;

import ru.novosoft.mdf.impl.MDFRichText;

/**
 * Stand-in for the host's resource of a rich text.
 */
public interface IRichTextResource extends IMDFResource {

  MDFRichText getRichText();
}
