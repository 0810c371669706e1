package aquintos.mdf.util;

/**
 * Stand-in for the host's key of an object in a branch (object id and branch id); only used as a
 * map key type here.
 */
public interface ObjectAndBranchId {
}
