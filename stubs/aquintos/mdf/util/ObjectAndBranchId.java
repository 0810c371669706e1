package aquintos.mdf.util;

/**
 * Stand-in for the host's type ObjectAndBranchId.
 */
public interface ObjectAndBranchId {
}
