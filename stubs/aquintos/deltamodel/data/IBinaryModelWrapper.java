package aquintos.deltamodel.data;

import java.io.IOException;

import aquintos.deltamodel.io.IBinaryReader;
import aquintos.deltamodel.io.IBinaryWriter;

/**
 * Stand-in for the host's holder of a binary delta.
 */
public interface IBinaryModelWrapper {

  /** @return a new reader of the binary delta held */
  IBinaryReader createReader() throws IOException;

  /** @return a new writer that replaces the binary delta held when it finishes */
  IBinaryWriter createWriter() throws IOException;

  /** @return whether the binary delta holds no changes */
  boolean isEmpty();

  long getNextFreeArtifactId();

  void setNextFreeArtifactId(long nextFreeArtifactId);

  int getMajorVersion();

  int getMinorVersion();
}
