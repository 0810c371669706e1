package aquintos.utilities.comparator;

/**
 * Stand-in for the host's class NaturalStringComparator.
 */
public class NaturalStringComparator {
}
