package aquintos.utilities.collections;

/**
 * Stand-in for the host's class Generifier.
 */
public class Generifier {
}
