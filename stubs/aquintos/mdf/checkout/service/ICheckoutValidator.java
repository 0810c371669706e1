package aquintos.mdf.checkout.service;

import aquintos.mdf.checkout.model.ICheckoutModelAccess;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's checkout validator (registered as an OSGi service).
 */
public interface ICheckoutValidator {

  CheckoutValidatorResult canCheckout(Collection<? extends MDFObject> objectsToCheckout);

  /** Validates a collected checkout model; by default its objects to check out. */
  default CheckoutValidatorResult canCheckout(ICheckoutModelAccess checkoutModel, MDFOutermostPackage outermost) {
    return canCheckout(checkoutModel.getMDFObjectsToCheckOut(outermost));
  }

  /** Long-running validators are left out of a quick validation. */
  default boolean isLongRunning() {
    return false;
  }

  /** Told when a checkout has finished. */
  default void checkoutFinished() {
  }
}
