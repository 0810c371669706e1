package vi.osgibridging.nodsl.base;

/**
 * Stand-in for the host's type IServiceBridgingReference.
 */
public interface IServiceBridgingReference<T> {
}
