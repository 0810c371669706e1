package aquintos.mdf;

/**
 * Stand-in for the host's enumeration MDFObjectProxyKind.
 */
public enum MDFObjectProxyKind {
}
