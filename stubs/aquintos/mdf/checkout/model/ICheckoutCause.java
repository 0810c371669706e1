package aquintos.mdf.checkout.model;

/**
 * Stand-in for the host's cause of a checkout: the proxy that must be checked out and why.
 */
public interface ICheckoutCause {

  CheckoutType getTypeOfCheckout();

  ICheckoutProxy getToCheckout();
}
