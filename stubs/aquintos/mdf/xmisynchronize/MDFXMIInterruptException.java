package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's exception MDFXMIInterruptException.
 */
public class MDFXMIInterruptException extends RuntimeException {
}
