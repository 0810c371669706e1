package aquintos.core.mm.container;

/**
 * Stand-in for the host's type MDFRootDeleteChange.
 */
public interface MDFRootDeleteChange<T> {
}
