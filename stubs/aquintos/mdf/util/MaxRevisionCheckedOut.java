package aquintos.mdf.util;

/**
 * Stand-in for the host's type MaxRevisionCheckedOut.
 */
public interface MaxRevisionCheckedOut {
}
