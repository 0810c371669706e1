package aquintos.mdf.filesupport;

/**
 * Stand-in for the host's class GetRichTextEnvironment.
 */
public class GetRichTextEnvironment {
}
