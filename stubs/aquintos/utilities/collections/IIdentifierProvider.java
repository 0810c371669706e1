package aquintos.utilities.collections;

/**
 * Stand-in for the host's type IIdentifierProvider.
 */
public interface IIdentifierProvider<T, U> {
}
