package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's type IGXMIConstantsNamespace251.
 */
public interface IGXMIConstantsNamespace251 {
}
