package aquintos.mdf.filesupport.richtext;

/**
 * Stand-in for the host's data of a rich text restored from its plain text; only passed on here.
 */
public interface RestoredRichTextData {
}
