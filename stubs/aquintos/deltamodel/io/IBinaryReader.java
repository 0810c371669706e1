package aquintos.deltamodel.io;

/**
 * Stand-in for the host's type IBinaryReader.
 */
public interface IBinaryReader {
}
