package aquintos.mdf.checkout.model;

/**
 * Stand-in for the host's type ICheckoutCause.
 */
public interface ICheckoutCause {
}
