package aquintos.mdf.filesupport;

/**
 * Stand-in for the host's class GetFilesEnvironment.
 */
public class GetFilesEnvironment {
}
