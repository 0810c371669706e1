package aquintos.utilities.io;

/**
 * Stand-in for the host's class DataChunkInputStream.
 */
public class DataChunkInputStream {
}
