package aquintos.mdf;

/**
 * Stand-in for the host's kind of proxy a relation end holds.
 */
public enum MDFObjectProxyKind {
  /** A reloadable object proxy. */
  PROXY
}
