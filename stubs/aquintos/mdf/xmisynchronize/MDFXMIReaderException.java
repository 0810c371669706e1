package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's exception of a failed XMI read.
 */
public class MDFXMIReaderException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MDFXMIReaderException(String message) {
    super(message);
  }

  public MDFXMIReaderException(String message, Throwable cause) {
    super(message, cause);
  }
}
