package aquintos.mdf.exception;

/**
 * Stand-in for the host's exception of a paste that is not allowed.
 */
public class GIllegalCopyTransferException extends RuntimeException {

  private static final long serialVersionUID = 1L;
}
