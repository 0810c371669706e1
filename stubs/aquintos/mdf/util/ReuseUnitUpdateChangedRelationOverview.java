package aquintos.mdf.util;

/**
 * Stand-in for the host's class ReuseUnitUpdateChangedRelationOverview.
 */
public class ReuseUnitUpdateChangedRelationOverview {
}
