package aquintos.mdf.checkout.service;

/**
 * Stand-in for the host's type ICheckoutValidator.
 */
public interface ICheckoutValidator {
}
