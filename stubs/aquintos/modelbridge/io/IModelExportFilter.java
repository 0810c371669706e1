package aquintos.modelbridge.io;

/**
 * Stand-in for the host's type IModelExportFilter.
 */
public interface IModelExportFilter<T> {
}
