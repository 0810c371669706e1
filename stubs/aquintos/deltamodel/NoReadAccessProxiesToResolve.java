package aquintos.deltamodel;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the host's list of objects, by XMI ID, that a merge left as no-read-access proxies
 * and that are to be resolved afterwards.
 */
public class NoReadAccessProxiesToResolve {

  private final Set<String> _xmiids = new LinkedHashSet<>();

  public void addXmiidToResolve(String xmiid) {
    _xmiids.add(xmiid);
  }
}
