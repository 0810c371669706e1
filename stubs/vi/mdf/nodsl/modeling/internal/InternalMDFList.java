package vi.mdf.nodsl.modeling.internal;

import java.util.List;
import java.util.ListIterator;

/**
 * Stand-in for the host's list value of a to-many relation: besides the loaded model objects it
 * may hold proxies of artifacts that are not loaded or not readable.
 */
public interface InternalMDFList extends List<Object> {

  /** The size including the proxies, without loading anything. */
  int getEstimatedSize();

  /** An iterator over all entries, proxies included, without loading anything. */
  ListIterator<Object> internalListIterator();

  boolean hasProxies();

  /** Whether the list holds proxies of artifacts the user cannot read. */
  boolean hasInvisibleProxies();

  /** Removes the proxy of the artifact with the given XMI-ID. */
  void removeProxy(String xmiId);
}
