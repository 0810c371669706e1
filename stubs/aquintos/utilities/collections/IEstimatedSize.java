package aquintos.utilities.collections;

/**
 * Stand-in for the host's type IEstimatedSize.
 */
public interface IEstimatedSize {
}
