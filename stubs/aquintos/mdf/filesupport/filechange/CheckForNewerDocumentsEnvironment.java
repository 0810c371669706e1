package aquintos.mdf.filesupport.filechange;

/**
 * Stand-in for the host's class CheckForNewerDocumentsEnvironment.
 */
public class CheckForNewerDocumentsEnvironment {
}
