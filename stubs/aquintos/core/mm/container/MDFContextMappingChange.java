package aquintos.core.mm.container;

/**
 * Stand-in for the host's type MDFContextMappingChange.
 */
public interface MDFContextMappingChange<T> {
}
