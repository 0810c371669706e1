package aquintos.mdf.filesupport.richtext;

/**
 * Stand-in for the host's type IRichTextResource.
 */
public interface IRichTextResource {
}
