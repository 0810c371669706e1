package aquintos.mdf.checkout.model;

/**
 * Stand-in for the host's type CheckoutType.
 */
public interface CheckoutType {
}
