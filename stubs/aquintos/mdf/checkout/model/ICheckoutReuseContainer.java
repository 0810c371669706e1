package aquintos.mdf.checkout.model;

import java.util.Set;

/**
 * Stand-in for the host's container of the checkout proxies that reuse the same element.
 */
public interface ICheckoutReuseContainer {

  Set<ICheckoutProxy> getReuses();
}
