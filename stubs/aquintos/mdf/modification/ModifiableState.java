package aquintos.mdf.modification;

/**
 * Stand-in for the host's enumeration ModifiableState.
 */
public enum ModifiableState {
}
