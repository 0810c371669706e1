package aquintos.utilities;

/**
 * Stand-in for the host's class Base62Utilities.
 */
public class Base62Utilities {
}
