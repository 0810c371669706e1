package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's type IGXMIConstants251.
 */
public interface IGXMIConstants251 {
}
