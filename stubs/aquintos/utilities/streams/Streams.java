package aquintos.utilities.streams;

/**
 * Stand-in for the host's class Streams.
 */
public class Streams {
}
