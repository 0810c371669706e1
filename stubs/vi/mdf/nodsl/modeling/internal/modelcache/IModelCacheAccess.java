package vi.mdf.nodsl.modeling.internal.modelcache;

/**
 * Stand-in for the host's type IModelCacheAccess.
 */
public interface IModelCacheAccess {
}
