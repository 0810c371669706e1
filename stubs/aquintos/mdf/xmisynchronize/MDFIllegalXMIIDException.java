package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's exception of an XMI-ID that cannot be parsed.
 */
public class MDFIllegalXMIIDException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MDFIllegalXMIIDException(String message) {
    super(message);
  }
}
