package aquintos.utilities.fileaccess;

/**
 * Stand-in for the host's type IReader.
 */
public interface IReader {
}
