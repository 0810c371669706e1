package vi.osgibridging.nodsl.base;

/**
 * Stand-in for the host's reference to an OSGi service from code that is not a component (set by
 * ServiceBridging.bind on fields marked with BridgingReference).
 */
public interface IServiceBridgingReference<T> {

  /** The service, or null if none is registered. */
  T get();
}
