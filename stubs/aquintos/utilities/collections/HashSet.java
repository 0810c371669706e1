package aquintos.utilities.collections;

import java.util.Collection;

/**
 * Stand-in for the host's hash set: a plain {@link java.util.HashSet}.
 */
public class HashSet<T> extends java.util.HashSet<T> {

  private static final long serialVersionUID = 1L;

  public HashSet() {
  }

  public HashSet(Collection<? extends T> collection) {
    super(collection);
  }
}
