package aquintos.modelbridge;

/**
 * Stand-in for the host's type IBridgeFactory.
 */
public interface IBridgeFactory {
}
