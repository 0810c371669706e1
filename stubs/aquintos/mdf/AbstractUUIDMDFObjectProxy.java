package aquintos.mdf;

/**
 * Stand-in for the host's type AbstractUUIDMDFObjectProxy.
 */
public interface AbstractUUIDMDFObjectProxy {
}
