package aquintos.deltamodel;

/**
 * Stand-in for the host's class DeltaModelMergeResult.
 */
public class DeltaModelMergeResult<T> {

  public enum MergeStatus {
  }
}
