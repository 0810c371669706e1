package aquintos.mdf.checkout.model;

/**
 * Stand-in for the host's type ICheckoutReuseContainer.
 */
public interface ICheckoutReuseContainer {
}
