package aquintos.mdf.checkout.service;

/**
 * Stand-in for the host's type ICheckoutModification.
 */
public interface ICheckoutModification {
}
