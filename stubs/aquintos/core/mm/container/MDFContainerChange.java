package aquintos.core.mm.container;

/**
 * Stand-in for the host's record of a change of an object's container.
 */
public class MDFContainerChange<T> extends AbstractMDFModelChange<T> {
}
