/*
 * Declares the service that prepares a checkout by calculating a CheckoutModel from settings and
 * validating it, returning both together as a PreparedCheckout. Overloads either take an explicit
 * modification and list of ICheckoutValidator instances or leave that choice to the
 * implementation.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.mdf.checkout.data.CheckoutSettings;
import aquintos.mdf.checkout.service.CheckoutValidatorResult;
import aquintos.mdf.checkout.service.ICheckoutModification;
import aquintos.mdf.checkout.service.ICheckoutValidator;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;

public interface ICheckoutPreparation {

	/**
	 * Immutable pair of the calculated model and its validation result, so a caller can inspect
	 * the status before acting on the model.
	 */
	public class PreparedCheckout {
		private final CheckoutModel _checkoutModel;
		private final CheckoutValidatorResult _validationStatus;

		public PreparedCheckout(CheckoutModel checkoutModel, CheckoutValidatorResult validationStatus) {
			_checkoutModel = checkoutModel;
			_validationStatus = validationStatus;
		}

		public CheckoutModel getCheckoutModel() {
			return _checkoutModel;
		}

		public CheckoutValidatorResult getValidationStatus() {
			return _validationStatus;
		}
	}

	/**
	 * prepare a checkout. The new checkout will be calculated 
	 */
	PreparedCheckout prepareCheckout(final CheckoutSettings settings, final MDFOutermostPackage mdfOutermost,
			final IProgressMonitor monitor, ICheckoutModification modification, List<ICheckoutValidator> checkoutValidators);

	PreparedCheckout prepareCheckout(final CheckoutSettings settings, final MDFOutermostPackage mdfOutermost, final IProgressMonitor monitor);

	public CheckoutValidatorResult validate(final Collection<? extends MDFObject> checkoutRoots,
			final List<ICheckoutValidator> checkoutValidators);

	CheckoutValidatorResult validate(Collection<? extends MDFObject> checkoutRoots);

	/**
	 * Takes the same roots and returns the same result type as validate; which checks it runs is
	 * left to the implementation.
	 */
	CheckoutValidatorResult quickValidate(Collection<? extends MDFObject> checkoutRoots);

	public void checkoutFinished();
}
