package aquintos.mdf.exception;

/**
 * Stand-in for the host's exception MDFUnkownClassException.
 */
public class MDFUnkownClassException extends RuntimeException {
}
