package vi.mdf.nodsl.modeling.datatypes;

/**
 * Stand-in for the host's class CommitUUID.
 */
public class CommitUUID {
}
