package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's exception that interrupts an XMI export.
 */
public class MDFXMIInterruptException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MDFXMIInterruptException(String message) {
    super(message);
  }
}
