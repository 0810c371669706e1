package aquintos.core.mm.container;

/**
 * Stand-in for the host's class MDFCreateChange.
 */
public class MDFCreateChange<T> {
}
