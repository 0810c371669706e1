package aquintos.log.time;

/**
 * Stand-in for the host's class GTimeSupport.
 */
public class GTimeSupport {
}
