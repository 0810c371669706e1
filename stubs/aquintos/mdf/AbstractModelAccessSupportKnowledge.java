package aquintos.mdf;

/**
 * Stand-in for the host's base of model access support knowledge: a store that supports no
 * branches, revisions, locks or partial models; subclasses tell about dynamic loading.
 */
public abstract class AbstractModelAccessSupportKnowledge implements IModelAccessSupportKnowledge {

  @Override
  public boolean hasBranchSupport() {
    return false;
  }

  @Override
  public boolean hasRevisionSupport() {
    return false;
  }

  @Override
  public boolean hasLockSupport() {
    return false;
  }

  @Override
  public boolean isPartialModelSupportActivated() {
    return false;
  }
}
