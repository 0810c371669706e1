package vi.mdf.nodsl.modeling.richtext;

/**
 * Stand-in for the host's class PutRichTextsEnvironment.
 */
public class PutRichTextsEnvironment {
}
