package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's exception of a failed XMI write.
 */
public class MDFXMIWriterException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MDFXMIWriterException(String message) {
    super(message);
  }

  public MDFXMIWriterException(String message, Throwable cause) {
    super(message, cause);
  }
}
