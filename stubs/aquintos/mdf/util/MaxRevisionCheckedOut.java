package aquintos.mdf.util;

/**
 * Stand-in for the host's highest checked-out revision of an object in a branch; only used as a
 * map value type here.
 */
public interface MaxRevisionCheckedOut {
}
