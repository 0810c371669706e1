package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's exception MDFXMIReaderException.
 */
public class MDFXMIReaderException extends RuntimeException {
}
