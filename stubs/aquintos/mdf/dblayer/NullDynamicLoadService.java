package aquintos.mdf.dblayer;

/**
 * Stand-in for the host's class NullDynamicLoadService.
 */
public class NullDynamicLoadService {
}
