package aquintos.mdf.checkout.service;

import aquintos.mdf.checkout.model.ICheckoutModelAccess;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's result of a checkout validation: a status and an optional action that
 * shows the failure (run by {@link #executeOnFail}).
 */
public class CheckoutValidatorResult {

  private final IStatus _status;
  private Runnable _infoViewProvider;

  private CheckoutValidatorResult(IStatus status) {
    _status = status;
  }

  public static CheckoutValidatorResult createOK() {
    return new CheckoutValidatorResult(Status.OK_STATUS);
  }

  /** A failed validation of the given objects. */
  public static CheckoutValidatorResult createError(Set<? extends MDFObject> failedObjects, IStatus status) {
    return new CheckoutValidatorResult(status);
  }

  public IStatus getStatus() {
    return _status;
  }

  /** The action that shows the failure to the user. */
  public void setInfoViewProvider(Runnable infoViewProvider) {
    _infoViewProvider = infoViewProvider;
  }

  /** Runs the failure action, if any, for the model that failed validation. */
  public void executeOnFail(ICheckoutModelAccess checkoutModel) {
    if (_infoViewProvider != null) {
      _infoViewProvider.run();
    }
  }
}
