package aquintos.core.mm.container;

/**
 * Stand-in for the host's type MContainerInstance.
 */
public interface MContainerInstance<T> {
}
