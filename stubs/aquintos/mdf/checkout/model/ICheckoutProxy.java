package aquintos.mdf.checkout.model;

/**
 * Stand-in for the host's type ICheckoutProxy.
 */
public interface ICheckoutProxy {
}
