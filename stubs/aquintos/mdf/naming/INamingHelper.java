package aquintos.mdf.naming;

/**
 * Stand-in for the host's type INamingHelper.
 */
public interface INamingHelper {
}
