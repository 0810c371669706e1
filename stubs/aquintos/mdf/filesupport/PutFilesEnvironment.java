package aquintos.mdf.filesupport;

/**
 * Stand-in for the host's class PutFilesEnvironment.
 */
public class PutFilesEnvironment {
}
