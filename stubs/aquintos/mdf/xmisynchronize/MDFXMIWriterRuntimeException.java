package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's unchecked wrapper of an I/O failure while writing XMI.
 */
public class MDFXMIWriterRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MDFXMIWriterRuntimeException(Throwable cause) {
    super(cause);
  }
}
