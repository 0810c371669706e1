package vi.mdf.nodsl.modeling.internal.authority;

import java.util.function.Consumer;

/**
 * Stand-in for the host's access to all artifacts of a repository, without the filtering by
 * read rights and scope.
 */
public interface IUnfilteredArtifactsAccess {

  /** Passes every artifact (model objects and other elements) to the action. */
  void forEachArtifactUnfiltered(Consumer<Object> action);
}
