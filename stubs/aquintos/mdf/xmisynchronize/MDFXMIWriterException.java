package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's exception MDFXMIWriterException.
 */
public class MDFXMIWriterException extends RuntimeException {
}
