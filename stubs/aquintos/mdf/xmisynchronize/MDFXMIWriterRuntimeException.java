package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's exception MDFXMIWriterRuntimeException.
 */
public class MDFXMIWriterRuntimeException extends RuntimeException {
}
