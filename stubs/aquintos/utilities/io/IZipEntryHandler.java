package aquintos.utilities.io;

/**
 * Stand-in for the host's type IZipEntryHandler.
 */
public interface IZipEntryHandler {
}
