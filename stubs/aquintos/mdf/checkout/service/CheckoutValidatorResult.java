package aquintos.mdf.checkout.service;

/**
 * Stand-in for the host's class CheckoutValidatorResult.
 */
public class CheckoutValidatorResult {
}
