package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's type IGXMIConstantsPath251.
 */
public interface IGXMIConstantsPath251 {
}
