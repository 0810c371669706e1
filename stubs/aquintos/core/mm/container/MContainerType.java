package aquintos.core.mm.container;

/**
 * Stand-in for the host's type MContainerType.
 */
public interface MContainerType<T> {
}
