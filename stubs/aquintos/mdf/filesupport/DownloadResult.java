package aquintos.mdf.filesupport;

/**
 * Stand-in for the host's class DownloadResult.
 */
public class DownloadResult {
}
