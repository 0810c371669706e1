package aquintos.mdf;

/**
 * Stand-in for the host's type MDFNoReadAccessProxy.
 */
public interface MDFNoReadAccessProxy {
}
