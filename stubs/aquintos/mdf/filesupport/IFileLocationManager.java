package aquintos.mdf.filesupport;

/**
 * Stand-in for the host's type IFileLocationManager.
 */
public interface IFileLocationManager {
}
