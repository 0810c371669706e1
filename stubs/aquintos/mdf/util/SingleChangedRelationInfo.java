package aquintos.mdf.util;

/**
 * Stand-in for the host's class SingleChangedRelationInfo.
 */
public class SingleChangedRelationInfo {
}
