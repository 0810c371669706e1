package aquintos.mdf.dblayer;

/**
 * Stand-in for the host's information about a stored model: its UUID and version.
 */
public interface IModelInfo {

  String getModelUUID();

  int getMajorVersion();

  int getMinorVersion();
}
