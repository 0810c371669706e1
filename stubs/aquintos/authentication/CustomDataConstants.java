package aquintos.authentication;

/**
 * Stand-in for the host's enumeration CustomDataConstants.
 */
public enum CustomDataConstants {
}
