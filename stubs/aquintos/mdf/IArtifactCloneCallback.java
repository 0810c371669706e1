package aquintos.mdf;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's callback that decides how an artifact is cloned.
 */
public interface IArtifactCloneCallback {

  ArtifactCloneKindEnum cloneArtifact(MDFObject artifact);
}
