package aquintos.deltamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's result of merging a binary delta into a model: the status, the delta
 * model that recorded the merge, the proxies to resolve and the relations the merge removed.
 */
public class DeltaModelMergeResult<T> {

  /** How a merge ended. */
  public enum MergeStatus {
    MERGE_SUCCESS,
    /** The merge failed after the model had been changed. */
    MERGE_FAILED_MODEL_CHANGED,
    /** The merge failed before the model was changed. */
    MERGE_FAILED_MODEL_UNCHANGED,
    /** The binary delta holds nothing to merge. */
    EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED
  }

  private final T _deltaModel;

  private MergeStatus _mergeStatus;

  private NoReadAccessProxiesToResolve _noReadAccessProxiesToResolve;

  private final Map<Object, Map<String, Set<Object>>> _lostRelations = new HashMap<>();

  public DeltaModelMergeResult() {
    this(null);
  }

  /**
   * @param deltaModel the delta model that recorded the merge
   */
  public DeltaModelMergeResult(T deltaModel) {
    _deltaModel = deltaModel;
  }

  public MergeStatus getMergeStatus() {
    return _mergeStatus;
  }

  public void setMergeStatus(MergeStatus mergeStatus) {
    _mergeStatus = mergeStatus;
  }

  public void setNoReadAccessProxiesToResolve(NoReadAccessProxiesToResolve proxies) {
    _noReadAccessProxiesToResolve = proxies;
  }

  /**
   * Takes a copy of the relations the merge removed: per source object, per relation name, the
   * former targets.
   */
  public void setLostRelations(Map<Object, Map<String, Set<Object>>> lostRelations) {
    _lostRelations.clear();
    for (Map.Entry<Object, Map<String, Set<Object>>> entry : lostRelations.entrySet()) {
      Map<String, Set<Object>> relations = new HashMap<>();
      entry.getValue().forEach((name, targets) -> relations.put(name, new LinkedHashSet<>(targets)));
      _lostRelations.put(entry.getKey(), relations);
    }
  }

  /**
   * @return the relations the merge removed, one container per source and relation name
   */
  public List<RelationContainer> getLostRelations() {
    List<RelationContainer> result = new ArrayList<>();
    for (Map.Entry<Object, Map<String, Set<Object>>> entry : _lostRelations.entrySet()) {
      entry.getValue().forEach(
          (name, targets) -> result.add(new RelationContainer(entry.getKey(), name, targets)));
    }
    return result;
  }
}
