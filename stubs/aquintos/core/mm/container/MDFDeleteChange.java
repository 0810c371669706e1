package aquintos.core.mm.container;

/**
 * Stand-in for the host's type MDFDeleteChange.
 */
public interface MDFDeleteChange<T> {
}
