package aquintos.mdf;

/**
 * Stand-in for the host's type IArtifactCloneCallback.
 */
public interface IArtifactCloneCallback {
}
