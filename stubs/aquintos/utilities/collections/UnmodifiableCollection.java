package aquintos.utilities.collections;

/**
 * Stand-in for the host's class UnmodifiableCollection.
 */
public class UnmodifiableCollection {
}
