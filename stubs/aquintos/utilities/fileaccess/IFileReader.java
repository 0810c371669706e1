package aquintos.utilities.fileaccess;

/**
 * Stand-in for the host's type IFileReader.
 */
public interface IFileReader {
}
