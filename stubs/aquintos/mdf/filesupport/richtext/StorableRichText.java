package aquintos.mdf.filesupport.richtext;

/**
 * Stand-in for the host's class StorableRichText.
 */
public class StorableRichText {
}
