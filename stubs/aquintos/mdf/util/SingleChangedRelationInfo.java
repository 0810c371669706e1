package aquintos.mdf.util;

import ru.novosoft.mdf.ext.MDFObjectWrapper;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Stand-in for the host's row of a reuse unit update overview: one changed relation, the parent
 * in the core boundary it is shown under, and whether it was added or removed.
 */
public class SingleChangedRelationInfo {

  private final MDFObjectWrapper _designatedParent;
  private final MDFObjectWrapper _source;
  private final MDFObjectWrapper _target;
  private final MDFRelationInfo _relationInfo;
  private final boolean _internalRelationChange;
  private final boolean _added;

  public SingleChangedRelationInfo(MDFObjectWrapper designatedParent, MDFObjectWrapper source,
      MDFObjectWrapper target, MDFRelationInfo relationInfo, boolean internalRelationChange, boolean added) {
    _designatedParent = designatedParent;
    _source = source;
    _target = target;
    _relationInfo = relationInfo;
    _internalRelationChange = internalRelationChange;
    _added = added;
  }

  /** The parent in the core boundary the row is shown under. */
  public MDFObjectWrapper getDesignatedParent() {
    return _designatedParent;
  }

  public MDFObjectWrapper getSource() {
    return _source;
  }

  public MDFObjectWrapper getTarget() {
    return _target;
  }

  public MDFRelationInfo getRelationInfo() {
    return _relationInfo;
  }

  /** Whether both ends lie in the core boundary. */
  public boolean isInternalRelationChange() {
    return _internalRelationChange;
  }

  /** Whether the relation was added (else removed). */
  public boolean isAdded() {
    return _added;
  }

  @Override
  public String toString() {
    return (_added ? "added " : "removed ") + (_internalRelationChange ? "internal " : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        + "relation " + _relationInfo + " from " + _source + " to " + _target + " under " + _designatedParent; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }
}
