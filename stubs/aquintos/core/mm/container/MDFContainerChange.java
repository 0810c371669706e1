package aquintos.core.mm.container;

/**
 * Stand-in for the host's type MDFContainerChange.
 */
public interface MDFContainerChange<T> {
}
