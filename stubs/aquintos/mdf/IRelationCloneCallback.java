package aquintos.mdf;

/**
 * Stand-in for the host's type IRelationCloneCallback.
 */
public interface IRelationCloneCallback {
}
