package aquintos.utilities.fileaccess;

/**
 * Stand-in for the host's class ExtendedModelArchiveFile.
 */
public class ExtendedModelArchiveFile {
}
