package aquintos.mdf.dblayer;

/**
 * Stand-in for the host's type IDynamicLoadService.
 */
public interface IDynamicLoadService {
}
