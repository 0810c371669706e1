package aquintos.mdf.util;

import java.util.Collections;
import java.util.List;

import ru.novosoft.mdf.ext.MDFReuseUnit;

/**
 * Stand-in for the host's overview of the relations a reuse unit update changes: the rows (at most
 * the limit), the limit, and whether more rows than that existed.
 */
public class ReuseUnitUpdateChangedRelationOverview {

  private final List<SingleChangedRelationInfo> _changes;
  private final int _limit;
  private final boolean _limitReached;
  private final MDFReuseUnit _reuseUnit;

  public ReuseUnitUpdateChangedRelationOverview(List<SingleChangedRelationInfo> changes, int limit,
      boolean limitReached, MDFReuseUnit reuseUnit) {
    _changes = Collections.unmodifiableList(changes);
    _limit = limit;
    _limitReached = limitReached;
    _reuseUnit = reuseUnit;
  }

  /** The rows, read-only. */
  public List<SingleChangedRelationInfo> getChanges() {
    return _changes;
  }

  /** Whether more rows than the limit existed. */
  public boolean isLimitReached() {
    return _limitReached;
  }

  public MDFReuseUnit getReuseUnit() {
    return _reuseUnit;
  }

  @Override
  public String toString() {
    return _changes.size() + " changed relations (limit " + _limit + (_limitReached ? ", reached)" : ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }
}
