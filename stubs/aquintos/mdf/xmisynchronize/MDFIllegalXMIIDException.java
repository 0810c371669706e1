package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's exception MDFIllegalXMIIDException.
 */
public class MDFIllegalXMIIDException extends RuntimeException {
}
