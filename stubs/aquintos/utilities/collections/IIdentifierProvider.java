package aquintos.utilities.collections;

/**
 * Stand-in for the host's identifier provider: maps an element to its identifier.
 */
public interface IIdentifierProvider<T, I> {

  I getIdentifier(T element);
}
