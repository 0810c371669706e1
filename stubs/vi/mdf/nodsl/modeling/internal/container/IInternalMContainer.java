package vi.mdf.nodsl.modeling.internal.container;

/**
 * Stand-in for the host's internal view of a container of a reusable container structure.
 */
public interface IInternalMContainer {

  /** Stops the synchronization of the container with its container type. */
  void deactivateSynchronization();
}
