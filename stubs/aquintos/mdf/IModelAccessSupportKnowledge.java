package aquintos.mdf;

/**
 * Stand-in for the host's knowledge of what a model access (the repository's backing store)
 * supports.
 */
public interface IModelAccessSupportKnowledge {

  boolean hasBranchSupport();

  boolean hasRevisionSupport();

  boolean hasLockSupport();

  boolean isDynamicLoadSupported();

  boolean isDynamicLoadActivated();

  boolean isPartialModelSupportActivated();
}
