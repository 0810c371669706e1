package aquintos.commonresources.io;

/**
 * Stand-in for the host's class SequenceReader.
 */
public class SequenceReader {
}
