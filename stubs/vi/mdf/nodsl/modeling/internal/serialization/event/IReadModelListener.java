package vi.mdf.nodsl.modeling.internal.serialization.event;

import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Stand-in for the host's listener to the reading of a serialized model (e.g. a model cache
 * merged into a loaded model).
 */
public interface IReadModelListener {

  void artifactCreated(MDFObject mdfObject);

  void relationCreated(MDFRelationInfo relationInfo, String sourceXmiid, String targetXmiid,
      int position, boolean isProxy);

  /** Called when the reading is done. */
  void postMerge();

  Set<MDFObject> getCreatedArtifacts();
}
