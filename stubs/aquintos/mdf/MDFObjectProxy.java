package aquintos.mdf;

/**
 * Stand-in for the host's type MDFObjectProxy.
 */
public interface MDFObjectProxy {
}
