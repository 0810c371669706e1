package aquintos.modelbridge;

/**
 * Stand-in for the host's class BridgeFactoryHelper.
 */
public class BridgeFactoryHelper {
}
