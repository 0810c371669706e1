package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's XMI 2.5.1 constants interface IGXMIConstantsNamespace251
 * (the XMI writers implement it; no constant of it is used here).
 */
public interface IGXMIConstantsNamespace251 {
}
