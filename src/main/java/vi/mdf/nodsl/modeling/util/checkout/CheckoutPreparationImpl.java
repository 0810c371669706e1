/*
 * Builds a checkout model for an outermost package and decides through validators whether the
 * checkout may go ahead. prepareCheckout fills the model in a fixed order: collection, then branch
 * and revision calculation, then aggregation, then an optional caller modification. It then runs
 * the caller's validators before the bound ones. The first non-OK result is returned, after the
 * model has been dumped to file and that result's executeOnFail has run. The overloads for element
 * collections use the same first-failure order. Services arrive through dynamic OSGi references,
 * so binds and unbinds may happen while these methods run.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.mdf.checkout.data.CheckoutSettings;
import aquintos.mdf.checkout.service.CheckoutValidatorResult;
import aquintos.mdf.checkout.service.ICheckoutModification;
import aquintos.mdf.checkout.service.ICheckoutValidator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;
import vi.mdf.nodsl.modeling.util.checkout.model.ICheckoutBranchNameProvider;

@SuppressWarnings("restriction")
@Component
public class CheckoutPreparationImpl implements ICheckoutPreparation {
	
	/**
	 * bind sets these references; unbind clears them. Between an unbind and the next bind, get()
	 * returns null.
	 */
	private final AtomicReference<ICheckoutModelRepository> _checkoutModelRepository = new AtomicReference<>();
	private final AtomicReference<ICheckoutBranchNameProvider> _branchNameProvider = new AtomicReference<>();
	
	/**
	 * Copy-on-write iteration works on a snapshot, so the loops below are not disturbed by
	 * validators bound or unbound meanwhile.
	 */
	private final List<ICheckoutValidator> _validators = new CopyOnWriteArrayList<>();
	
	@Override
	public PreparedCheckout prepareCheckout(CheckoutSettings settings, MDFOutermostPackage outermostPackage,
			IProgressMonitor monitor) {
		// Prepares without a model modification and without caller validators, so only the bound
		// validators decide.
		return prepareCheckout(settings, outermostPackage, monitor, null, Collections.emptyList());
	}

	@Override
	public PreparedCheckout prepareCheckout(CheckoutSettings settings, MDFOutermostPackage outermostPackage,
			IProgressMonitor monitor, ICheckoutModification checkoutModelModificaton, List<ICheckoutValidator> checkoutModelValidators) {
		
		CheckoutModel checkOutModel = createCheckoutModel(settings, outermostPackage, monitor,
				checkoutModelModificaton);

		CheckoutValidatorResult validationStatus = validate(checkOutModel, outermostPackage, checkoutModelValidators);

		// Only a failing result leads to the file dump and executeOnFail; an OK result is returned
		// together with the model untouched.
		if (!validationStatus.getStatus().isOK()) {
			CheckoutModelToFileUtil.saveCheckoutModelToFile(checkOutModel);
			validationStatus.executeOnFail(checkOutModel);
		}

		return new PreparedCheckout(checkOutModel, validationStatus);

	}

	private CheckoutModel createCheckoutModel(CheckoutSettings settings, MDFOutermostPackage outermostPackage,
			IProgressMonitor monitor, ICheckoutModification checkoutModelModificaton) {
		// The monitor gets 100 ticks: 90 go to collection and 10 to branch and revision
		// calculation; aggregation and modification report no progress.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

		CheckoutModel checkoutModel = _checkoutModelRepository.get().createCheckoutModel(outermostPackage);

		CheckoutCollector collector = new CheckoutCollector(checkoutModel, settings);
		collector.collect(subMonitor.split(90));

		CheckoutBranchRevisionCalculator calculator = new CheckoutBranchRevisionCalculator(outermostPackage,
				_branchNameProvider.get(), settings);
		calculator.calculateBranchRevision(checkoutModel, subMonitor.split(10));

		CheckoutAggregationCollector.collectCheckoutAggregation(checkoutModel, outermostPackage);

		// The modification runs last, so it sees the model with branches, revisions and
		// aggregation already filled in.
		if (checkoutModelModificaton != null) {
			checkoutModelModificaton.modifyCheckoutModel(settings, checkoutModel);
		}
		
		return checkoutModel;
	}
	
	private CheckoutValidatorResult validate(CheckoutModel checkOutModel, MDFOutermostPackage outermostPackage, List<ICheckoutValidator> checkoutModelValidators) {
		// An empty model passes without calling any validator, caller-supplied or bound.
		if (checkOutModel.isEmpty()) {
			return CheckoutValidatorResult.createOK();
		}

		// Caller validators run first; if one fails, its result is returned and no bound validator
		// is asked.
		CheckoutValidatorResult validatorResult = validateGivenValidators(checkOutModel, checkoutModelValidators, outermostPackage);

		if (!validatorResult.getStatus().isOK()) {
			return validatorResult;
		}
		
		return validateGivenValidators(checkOutModel, _validators, outermostPackage);
	}

	@Override
	public CheckoutValidatorResult validate(Collection<? extends MDFObject> elementsForCheckout, List<ICheckoutValidator> checkoutModelValidators) {
		if (elementsForCheckout.isEmpty()) {
			return CheckoutValidatorResult.createOK();
		}

		CheckoutValidatorResult validatorResult = validateGivenValidators(elementsForCheckout, checkoutModelValidators);

		if (!validatorResult.getStatus().isOK()) {
			return validatorResult;
		}
		
		return validate(elementsForCheckout);
	}

	@Override
	public CheckoutValidatorResult validate(Collection<? extends MDFObject> elementsForCheckout) {
		if (elementsForCheckout.isEmpty()) {
			return CheckoutValidatorResult.createOK();
		}

		return validateGivenValidators(elementsForCheckout, _validators);
	}

	@Override
	public CheckoutValidatorResult quickValidate(Collection<? extends MDFObject> elementsForCheckout) {
		if (elementsForCheckout.isEmpty()) {
			return CheckoutValidatorResult.createOK();
		}

		// Only bound validators take part, minus those reporting isLongRunning.
		return validateGivenValidators(elementsForCheckout, removeLongRunningValidators(_validators));
	}

	private List<ICheckoutValidator> removeLongRunningValidators(List<ICheckoutValidator> validators) {
		// Filters into a new list, so the bound validator list itself is not changed.
		return validators.stream().filter(v -> !v.isLongRunning()).collect(Collectors.toList());
	}

	/**
	 * Returns the first non-OK result in list order. It returns OK only when all validators pass
	 * or the list is empty.
	 */
	private static CheckoutValidatorResult validateGivenValidators(Collection<? extends MDFObject> objectsToCheckout, List<ICheckoutValidator> checkoutModelValidators) {
		for (ICheckoutValidator validator : checkoutModelValidators) {
			CheckoutValidatorResult canCheckout = validator.canCheckout(objectsToCheckout);

			if (!canCheckout.getStatus().isOK()) {
				return canCheckout;
			}
		}

		return CheckoutValidatorResult.createOK();
	}
	
	/**
	 * The model-based counterpart of the collection check, with the same first-failure order; each
	 * validator also receives the outermost package.
	 */
	private static CheckoutValidatorResult validateGivenValidators(CheckoutModel checkoutModel, List<ICheckoutValidator> checkoutModelValidators, MDFOutermostPackage outermost) {
		for (ICheckoutValidator validator : checkoutModelValidators) {
			CheckoutValidatorResult canCheckout = validator.canCheckout(checkoutModel, outermost);

			if (!canCheckout.getStatus().isOK()) {
				return canCheckout;
			}
		}

		return CheckoutValidatorResult.createOK();
	}

	@Override
	public void checkoutFinished() {
		// Only bound validators are notified; validators passed into prepareCheckout or validate
		// are not.
		for (ICheckoutValidator validator : _validators) {
			validator.checkoutFinished();
		}
	}

	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.DYNAMIC)
	public void bindICheckoutModelRepository(ICheckoutModelRepository name) {
		_checkoutModelRepository.set(name);
	}

	public void unbindICheckoutModelRepository(ICheckoutModelRepository name) {
		// compareAndSet clears the field only if it still holds this service, so a late unbind of
		// a replaced service does not wipe out its successor.
		_checkoutModelRepository.compareAndSet(name, null);
	}

	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.DYNAMIC)
	public void bindICheckoutBranchNameProvider(ICheckoutBranchNameProvider name) {
		_branchNameProvider.set(name);
	}

	public void unbindICheckoutBranchNameProvider(ICheckoutBranchNameProvider name) {
		_branchNameProvider.compareAndSet(name, null);
	}
	
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	public void bindICheckoutValidator(ICheckoutValidator name) {
		// The list may hold one service more than once if it is bound twice; remove drops a single
		// occurrence.
		_validators.add(name);
	}

	public void unbindICheckoutValidator(ICheckoutValidator name) {
		_validators.remove(name);
	}
}
