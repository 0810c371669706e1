/*
 * Undo entry for registering a checkout model for an outermost package: undo removes the model
 * from the repository, and redo adds it again.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;

public class CheckoutModelRegisterUndoAction implements MDFUndoableAction {

	private CheckoutModel _checkoutModel;
	private ICheckoutModelRepository _checkoutModelRepository;
	private IInternalMDFOutermostPackage _outermostPackage;

	public CheckoutModelRegisterUndoAction(
			IInternalMDFOutermostPackage outermostPackage,
			ICheckoutModelRepository checkoutModelRepository,
			CheckoutModel checkoutModel){
		_outermostPackage = outermostPackage;
		_checkoutModelRepository = checkoutModelRepository;
		_checkoutModel = checkoutModel;
	}
	
	@Override
	public void undo() {
		// Removal and re-adding use the same package and model that were captured when the action
		// was created.
		_checkoutModelRepository.removeModel(_outermostPackage, _checkoutModel);
	}


	@Override
	public void redo() {
		_checkoutModelRepository.addModel(_outermostPackage, _checkoutModel);
	}

}
