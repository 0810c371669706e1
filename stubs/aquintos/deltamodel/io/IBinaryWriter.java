package aquintos.deltamodel.io;

/**
 * Stand-in for the host's type IBinaryWriter.
 */
public interface IBinaryWriter {
}
