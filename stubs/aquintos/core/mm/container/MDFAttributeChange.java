package aquintos.core.mm.container;

/**
 * Stand-in for the host's type MDFAttributeChange.
 */
public interface MDFAttributeChange<T> {
}
