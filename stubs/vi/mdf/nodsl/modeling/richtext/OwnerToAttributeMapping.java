package vi.mdf.nodsl.modeling.richtext;

/**
 * Stand-in for the host's class OwnerToAttributeMapping.
 */
public class OwnerToAttributeMapping {
}
