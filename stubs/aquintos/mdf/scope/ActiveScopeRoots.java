package aquintos.mdf.scope;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Stand-in for the host's class ActiveScopeRoots: the XMI-IDs of the roots of the active scope.
 * Here it holds a mutable set of XMI-IDs that callers iterate, query and extend.
 */
public class ActiveScopeRoots implements Iterable<String> {

  private final Set<String> _scopeRoots;

  private ActiveScopeRoots(Set<String> scopeRoots) {
    _scopeRoots = scopeRoots;
  }

  /** Builds the roots from a copy of the given XMI-IDs (null gives no roots). */
  public static ActiveScopeRoots build(Collection<String> scopeRootXmiids) {
    Set<String> roots = new HashSet<>();
    if (scopeRootXmiids != null) {
      roots.addAll(scopeRootXmiids);
    }
    return new ActiveScopeRoots(roots);
  }

  /** The live set of root XMI-IDs; changes to it change these roots. */
  public Set<String> getScopeRoots() {
    return _scopeRoots;
  }

  public boolean contains(String xmiid) {
    return _scopeRoots.contains(xmiid);
  }

  public boolean add(String xmiid) {
    return _scopeRoots.add(xmiid);
  }

  @Override
  public Iterator<String> iterator() {
    return _scopeRoots.iterator();
  }

  @Override
  public String toString() {
    return _scopeRoots.toString();
  }
}
