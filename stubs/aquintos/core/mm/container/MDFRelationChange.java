package aquintos.core.mm.container;

/**
 * Stand-in for the host's class MDFRelationChange.
 */
public class MDFRelationChange<T> {
}
