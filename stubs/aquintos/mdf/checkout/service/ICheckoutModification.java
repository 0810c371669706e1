package aquintos.mdf.checkout.service;

import aquintos.mdf.checkout.data.CheckoutSettings;
import aquintos.mdf.checkout.model.ICheckoutModelAccess;

/**
 * Stand-in for the host's hook that changes a collected checkout model before validation.
 */
public interface ICheckoutModification {

  void modifyCheckoutModel(CheckoutSettings settings, ICheckoutModelAccess checkoutModel);
}
