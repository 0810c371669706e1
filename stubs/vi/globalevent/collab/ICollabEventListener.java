package vi.globalevent.collab;

/**
 * Stand-in for the host's collaboration event listener service.
 */
public interface ICollabEventListener {

  void handleEvent(CheckoutPostEvent event);
}
