package aquintos.core.mm.container;

/**
 * Stand-in for the host's type MDFBranchChange.
 */
public interface MDFBranchChange<T> {
}
