package aquintos.mdf.filesupport.richtext;

/**
 * Stand-in for the host's type RestoredRichTextData.
 */
public interface RestoredRichTextData {
}
