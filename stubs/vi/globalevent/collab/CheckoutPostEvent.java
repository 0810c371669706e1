package vi.globalevent.collab;

/**
 * Stand-in for the host's class CheckoutPostEvent.
 */
public class CheckoutPostEvent {
}
