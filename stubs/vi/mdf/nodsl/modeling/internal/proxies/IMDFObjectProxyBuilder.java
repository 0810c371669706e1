package vi.mdf.nodsl.modeling.internal.proxies;

/**
 * Stand-in for the host's builder of proxies for artifacts referenced but not loaded (used when a
 * serialized model is read).
 */
public interface IMDFObjectProxyBuilder {
}
