/*
 * Keeps one CheckoutModelComposite per outermost package in a static map, so every instance of
 * this component shares the same entries. The composite for a package is created lazily, on first
 * access or on the first addModel. Models are added to and removed from that composite. A new
 * model from createCheckoutModel is not registered anywhere, so it becomes reachable through
 * getCheckoutModelAccess only after addModel. clear empties the composite and drops its map entry,
 * while removeAllModels empties it but keeps the entry.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.mdf.checkout.model.ICheckoutModelAccess;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.annotations.Component;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModelComposite;

@Component
@SuppressWarnings("restriction")
public class CheckoutModelRepository implements ICheckoutModelRepository {
	
	/**
	 * Used to store the models of the opened cases, The key is the mdfPackage, and the value is the model itself.
	 */
	private static Map<MDFOutermostPackage, CheckoutModelComposite> _checkoutModelRepository = new HashMap<>();
	
	@Override
	public ICheckoutModelAccess getCheckoutModelAccess(MDFOutermostPackage outermostPackage) {
		return getCheckoutModelComposite(outermostPackage);
	}
	
	private static CheckoutModelComposite getCheckoutModelComposite(MDFOutermostPackage outermostPackage) {
		// computeIfAbsent passes the package to the CheckoutModelComposite constructor only when
		// no entry exists yet, so repeated calls for one package return the same composite.
		return _checkoutModelRepository.computeIfAbsent(outermostPackage, CheckoutModelComposite::new);
	}
	
	
	@Override
	public CheckoutModel createCheckoutModel(MDFOutermostPackage outermostPackage) {
		// The package argument does not affect the result, and the model is not added to any
		// composite here.
		return new CheckoutModel();
	}
	

	@Override
	public void removeModel(MDFOutermostPackage outermostPackage, CheckoutModel checkoutModel) {
		// A plain get is used rather than the lazy lookup, so removing from a package that was
		// never registered creates no empty composite.
		CheckoutModelComposite modelComposite = _checkoutModelRepository.get(outermostPackage);

		if (modelComposite != null) {
			modelComposite.removeModel(checkoutModel);
		}
	}

	@Override
	public void clear(MDFOutermostPackage outermostPackage) {
		// The entry is taken out of the map first, so a later access for this package builds a
		// fresh composite.
		CheckoutModelComposite modelComposite = _checkoutModelRepository.remove(outermostPackage);
		
		if (modelComposite != null) {
			modelComposite.removeModels();
		}
	}

	@Override
	public void removeAllModels(MDFOutermostPackage outermostPackage) {
		CheckoutModelComposite modelComposite = _checkoutModelRepository.get(outermostPackage);

		if (modelComposite != null) {
			modelComposite.removeModels();
		}

	}

	@Override
	public void addModel(MDFOutermostPackage outermostPackage, CheckoutModel checkoutModel) {
		CheckoutModelComposite modelComposite = getCheckoutModelComposite(outermostPackage);
		modelComposite.addModel(checkoutModel);
	}
}
