package aquintos.core.mm.container;

/**
 * Stand-in for the host's type MContainer.
 */
public interface MContainer<T> {
}
