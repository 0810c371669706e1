package vi.mdf.nodsl.modeling.internal.proxies;

/**
 * Stand-in for the host's type ISerializationProxyTypeProvider.
 */
public interface ISerializationProxyTypeProvider {
}
