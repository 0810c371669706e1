package aquintos.mdf.exception;

/**
 * Stand-in for the host's exception DynamicLoadException.
 */
public class DynamicLoadException extends RuntimeException {
}
