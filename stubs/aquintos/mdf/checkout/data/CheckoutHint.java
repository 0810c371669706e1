package aquintos.mdf.checkout.data;

/**
 * Stand-in for the host's enumeration CheckoutHint.
 */
public enum CheckoutHint {
}
