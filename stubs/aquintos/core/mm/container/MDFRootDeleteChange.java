package aquintos.core.mm.container;

/**
 * Stand-in for the host's record of a deleted container root.
 */
public class MDFRootDeleteChange<T> extends AbstractMDFModelChange<T> {
}
