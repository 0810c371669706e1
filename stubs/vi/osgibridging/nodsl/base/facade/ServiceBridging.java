package vi.osgibridging.nodsl.base.facade;

/**
 * Stand-in for the host's class ServiceBridging.
 */
public class ServiceBridging {
}
