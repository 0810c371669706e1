package aquintos.mdf;

/**
 * Stand-in for the host's type AbstractMDFObjectProxy.
 */
public interface AbstractMDFObjectProxy {
}
