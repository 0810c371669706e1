package aquintos.utilities.io;

/**
 * Stand-in for the host's enumeration AuthorityMode.
 */
public enum AuthorityMode {
}
