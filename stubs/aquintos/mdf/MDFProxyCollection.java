package aquintos.mdf;

/**
 * Stand-in for the host's class MDFProxyCollection.
 */
public class MDFProxyCollection {
}
