package aquintos.mdf.scope;

import java.util.Objects;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's scope change event: which scope changed, how, in which outermost
 * package. Events with equal content are equal, so buffered events are kept once.
 */
public class MDFScopeChangeEvent {

  /** The kinds of scope change. */
  public enum MDFScopeChangeEventType {
    SCOPE_PRE_ACTIVATED,
    SCOPE_ACTIVATED,
    SCOPE_POST_ACTIVATED,
    SCOPE_PRE_DEACTIVATE,
    SCOPE_DEACTIVATED,
    SCOPE_LOADED,
    ARTIFACTS_ADDED,
    ARTIFACTS_REMOVED,
    ADDITIONAL_SCOPE_ROOTS_CHANGED
  }

  private final String _scopeUUID;
  private final MDFScopeChangeEventType _scopeChangeEventType;
  private final MDFOutermostPackage _outermostPackage;

  public MDFScopeChangeEvent(String scopeUUID, MDFScopeChangeEventType scopeChangeEventType,
      MDFOutermostPackage outermostPackage) {
    _scopeUUID = scopeUUID;
    _scopeChangeEventType = scopeChangeEventType;
    _outermostPackage = outermostPackage;
  }

  public MDFScopeChangeEventType getScopeChangeEventType() {
    return _scopeChangeEventType;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof MDFScopeChangeEvent)) {
      return false;
    }
    MDFScopeChangeEvent other = (MDFScopeChangeEvent) obj;
    return Objects.equals(_scopeUUID, other._scopeUUID) && _scopeChangeEventType == other._scopeChangeEventType
        && _outermostPackage == other._outermostPackage;
  }

  @Override
  public int hashCode() {
    return Objects.hash(_scopeUUID, _scopeChangeEventType, System.identityHashCode(_outermostPackage));
  }

  @Override
  public String toString() {
    return "MDFScopeChangeEvent[" + _scopeChangeEventType + ", scope=" + _scopeUUID + "]"; //$NON-NLS-1$ //$NON-NLS-2$
  }
}
