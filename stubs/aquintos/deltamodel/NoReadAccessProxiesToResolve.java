package aquintos.deltamodel;

/**
 * Stand-in for the host's class NoReadAccessProxiesToResolve.
 */
public class NoReadAccessProxiesToResolve {
}
