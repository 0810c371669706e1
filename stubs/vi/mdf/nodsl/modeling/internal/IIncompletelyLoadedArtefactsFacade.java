package vi.mdf.nodsl.modeling.internal;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's access to the artefacts of a dynamically loaded model that are loaded
 * only in part (e.g. without all their children).
 */
public interface IIncompletelyLoadedArtefactsFacade {

  Collection<MDFObject> getIncompletelyLoadedArtifacts();
}
