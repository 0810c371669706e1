package aquintos.utilities.io;

/**
 * Stand-in for the host's class NestedObjectOutput.
 */
public class NestedObjectOutput<T> {
}
