package aquintos.mdf.checkout.model;

/**
 * Stand-in for the host's type ICheckoutModelAccess.
 */
public interface ICheckoutModelAccess {
}
