package aquintos.mdf.scope;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's scope root: the UUID and XMI-ID of a model element that roots a scope,
 * and whether it is only a temporary root. Roots are equal when their XMI-IDs are equal.
 */
public class MDFScopeRoot {

  private final String _uuid;
  private String _xmiid;
  private final boolean _temporary;

  public MDFScopeRoot(String uuid, String xmiid) {
    this(uuid, xmiid, false);
  }

  public MDFScopeRoot(String uuid, String xmiid, boolean temporary) {
    _uuid = uuid;
    _xmiid = xmiid;
    _temporary = temporary;
  }

  /** Roots for the given objects, all temporary or all permanent. */
  public static Set<MDFScopeRoot> create(Collection<? extends MDFObject> objects, boolean temporary) {
    Set<MDFScopeRoot> result = new HashSet<>();
    for (MDFObject object : objects) {
      result.add(new MDFScopeRoot(object.getUUID(), object.getXMIID(), temporary));
    }
    return result;
  }

  /** A new modifiable set of the XMI-IDs of the roots. */
  public static Set<String> getXmiids(Collection<MDFScopeRoot> roots) {
    Set<String> result = new HashSet<>();
    for (MDFScopeRoot root : roots) {
      result.add(root.getXmiid());
    }
    return result;
  }

  /** A new modifiable set of the UUIDs of the roots that have one. */
  public static Set<String> getUuids(Collection<MDFScopeRoot> roots) {
    Set<String> result = new HashSet<>();
    for (MDFScopeRoot root : roots) {
      if (root.getUuid() != null) {
        result.add(root.getUuid());
      }
    }
    return result;
  }

  public String getUuid() {
    return _uuid;
  }

  public String getXmiid() {
    return _xmiid;
  }

  public void setXmiid(String xmiid) {
    _xmiid = xmiid;
  }

  public boolean isTemporary() {
    return _temporary;
  }

  /** The element of this root in the package, looked up by XMI-ID. */
  public Optional<MDFObject> toMDFObject(MDFOutermostPackage outermostPackage) {
    return Optional.ofNullable(outermostPackage.getElementByXmiId(_xmiid));
  }

  @Override
  public boolean equals(Object obj) {
    return this == obj || obj instanceof MDFScopeRoot && Objects.equals(_xmiid, ((MDFScopeRoot) obj)._xmiid);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(_xmiid);
  }

  @Override
  public String toString() {
    return _xmiid + (_temporary ? " (temporary)" : ""); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
