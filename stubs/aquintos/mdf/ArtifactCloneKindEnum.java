package aquintos.mdf;

/**
 * Stand-in for the host's enumeration ArtifactCloneKindEnum.
 */
public enum ArtifactCloneKindEnum {
}
