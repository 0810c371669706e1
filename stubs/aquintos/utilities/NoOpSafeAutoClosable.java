package aquintos.utilities;

/**
 * Stand-in for the host's class NoOpSafeAutoClosable.
 */
public class NoOpSafeAutoClosable {
}
