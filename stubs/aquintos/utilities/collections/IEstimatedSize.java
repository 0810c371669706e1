package aquintos.utilities.collections;

/**
 * Stand-in for the host's estimated size: a collection that can tell its size cheaply without
 * resolving its elements, possibly not exactly.
 */
public interface IEstimatedSize {

  int getEstimatedSize();
}
