package aquintos.mdf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host's collection of object proxies met in relations; it sorts them by kind.
 */
public class MDFProxyCollection {

  private final Set<AbstractMDFObjectProxy> _proxies = new LinkedHashSet<>();

  public MDFProxyCollection(Collection<? extends AbstractMDFObjectProxy> proxies) {
    _proxies.addAll(proxies);
  }

  /** The proxies of the given kind. */
  public <T extends AbstractMDFObjectProxy> List<T> getProxies(Class<T> proxyType) {
    List<T> result = new ArrayList<>();
    for (AbstractMDFObjectProxy proxy : _proxies) {
      if (proxyType.isInstance(proxy)) {
        result.add(proxyType.cast(proxy));
      }
    }
    return result;
  }

  public boolean isEmpty() {
    return _proxies.isEmpty();
  }

  /** Whether a proxy stands for an object the user may not read. */
  public boolean containsInvisibleProxies() {
    return !getProxies(MDFNoReadAccessProxy.class).isEmpty();
  }
}
