package aquintos.mdf.exception;

/**
 * Stand-in for the host's exception GIllegalCopyTransferException.
 */
public class GIllegalCopyTransferException extends RuntimeException {
}
