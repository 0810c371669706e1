package vi.mdf.nodsl.modeling.internal.proxies;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's provider of the proxy type written for an artifact when a model is
 * serialized.
 */
public interface ISerializationProxyTypeProvider {

  short getProxyType(MDFObject mdfObject);
}
