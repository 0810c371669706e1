package aquintos.mdf;

/**
 * Stand-in for the host's answer of an artifact clone callback: how an artifact is cloned.
 */
public enum ArtifactCloneKindEnum {
  /** The artifact is not cloned. */
  NONE
}
