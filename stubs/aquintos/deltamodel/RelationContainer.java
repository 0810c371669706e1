package aquintos.deltamodel;

/**
 * Stand-in for the host's record of relations of one source under one relation name, e.g. the
 * relations lost while a binary delta was merged.
 */
public final class RelationContainer {

  private final Object _source;

  private final String _relationName;

  private final Object _targets;

  /**
   * @param targets a single target or a collection of targets
   */
  public RelationContainer(Object source, String relationName, Object targets) {
    _source = source;
    _relationName = relationName;
    _targets = targets;
  }

  public Object getSource() {
    return _source;
  }

  public String getRelationName() {
    return _relationName;
  }

  /**
   * @return a single target or a collection of targets
   */
  public Object getTargets() {
    return _targets;
  }
}
