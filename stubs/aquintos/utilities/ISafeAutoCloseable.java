package aquintos.utilities;

/**
 * Stand-in for the host's type ISafeAutoCloseable.
 */
public interface ISafeAutoCloseable {
}
