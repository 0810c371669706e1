package aquintos.core.mm.container;

/**
 * Stand-in for the host's record of a change of an object's status flags.
 */
public class MDFObjectFlagChange<T> extends AbstractMDFModelChange<T> {
}
