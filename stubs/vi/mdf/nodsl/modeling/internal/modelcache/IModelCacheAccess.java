package vi.mdf.nodsl.modeling.internal.modelcache;

/**
 * Stand-in for the host's access to the model cache of a model loaded from a server.
 */
public interface IModelCacheAccess {

  /** Writes the additional information (e.g. the active scope) to the model cache. */
  void writeAdditionalInformation();
}
