package aquintos.mdf.checkout.data;

/**
 * Stand-in for the host's class CheckoutSettings.
 */
public class CheckoutSettings {
}
