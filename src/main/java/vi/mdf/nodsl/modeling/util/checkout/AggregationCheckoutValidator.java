/*
 * Validates a checkout by finding aggregations whose parts would be left out of the checkout, and
 * is registered as a component under the checkout validator interface. The plain collection check
 * always passes, so the aggregation check runs only in the overload that gets the checkout model.
 * There the model's aggregation collection gives the missing (type, instance) pairs. If there are
 * none, the result is OK. Otherwise the result is an error whose info-view provider, when run,
 * posts an information entry listing each pair in a two-column table.
 */
package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.mdf.checkout.model.ICheckoutModelAccess;
import aquintos.mdf.checkout.service.CheckoutValidatorResult;
import aquintos.mdf.checkout.service.ICheckoutValidator;
import aquintos.utilities.Pair;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.service.component.annotations.Component;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.info.model.IColumn;
import vi.info.model.IDetailEntry;
import vi.info.model.IDetailPage;
import vi.info.model.IInformation;
import vi.info.model.IInformationEntry;
import vi.info.model.LogLevel;
import vi.info.service.IMDFInfoModelFactory;
import vi.info.service.IMDFInfoService;
import vi.info.service.MDFInfoServiceFactory;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutAggregationCollection;
import vi.mdf.nodsl.modeling.util.checkout.model.CheckoutModel;

@Component
public class AggregationCheckoutValidator implements ICheckoutValidator {
    @Override
    public CheckoutValidatorResult canCheckout(Collection<? extends MDFObject> objectsToCheckout) {
        // Returns OK without looking at the objects, because aggregation completeness can only be
        // judged from the checkout model used by the other overload.
        return CheckoutValidatorResult.createOK();
    }

    @Override
    public boolean isLongRunning() {
        return true; 
    }

    @Override
    public CheckoutValidatorResult canCheckout(ICheckoutModelAccess checkoutModel, MDFOutermostPackage outermost) {
        // The model must be a CheckoutModel; any other ICheckoutModelAccess implementation fails
        // here with a ClassCastException.
        CheckoutModel model = (CheckoutModel) checkoutModel;
        CheckoutAggregationCollection aggregationCollection = model.getAggregationCollection();
        // In each pair, the first value is shown in the type column and the second in the instance
        // column of the error report.
        Collection<Pair<MDFObject, MDFObject>> missingCheckouts = aggregationCollection
                .getMissingCheckouts(checkoutModel);
        if (missingCheckouts.isEmpty()) {
            return CheckoutValidatorResult.createOK();
        }

        return createError(missingCheckouts);
    }

    private CheckoutValidatorResult createError(Collection<Pair<MDFObject, MDFObject>> missingCheckouts) {
        // The status message and the information entry use the same message key, so the short
        // error and the detailed view show the same text.
        CheckoutValidatorResult error = CheckoutValidatorResult.createError(new HashSet<>(), new Status(
                IStatus.ERROR, "vi.mdf.nodsl.modeling.legacy.util", Messages.getString("AggregationCheckoutValidator.informationEntry"))); //$NON-NLS-1$ //$NON-NLS-2$

        // The lambda keeps a reference to missingCheckouts and builds the report only when the
        // provider is run, not when the error is created.
        error.setInfoViewProvider(() -> {
            final IMDFInfoService infoService = MDFInfoServiceFactory.getInfoService();
            final IMDFInfoModelFactory infoCreationService = MDFInfoServiceFactory.getInfoModelFactory();
            // If either info service is unavailable, nothing is posted, but the error result
            // returned by createError still blocks the checkout.
            if (infoCreationService == null || infoService == null) {
                return;
            }

            IInformation information = infoCreationService.createInformationWithDate(
                    Messages.getString("AggregationCheckoutValidator.information"), LogLevel.ERROR); //$NON-NLS-1$
            IInformationEntry informationEntry = infoCreationService.createAndAddInformationEntry(information,
                    Messages.getString("AggregationCheckoutValidator.informationEntry")); //$NON-NLS-1$
            IDetailPage detailPage = infoCreationService.createAndAddDetailPage(informationEntry, true);
            IColumn typeColumn = infoCreationService.createAndAddColumn(detailPage,
                    Messages.getString("AggregationCheckoutValidator.column.type"), 400); //$NON-NLS-1$
            IColumn instanceColumn = infoCreationService.createAndAddColumn(detailPage,
                    Messages.getString("AggregationCheckoutValidator.column.instance"), 400); //$NON-NLS-1$

            // Each pair becomes its own row, so duplicate pairs in the collection produce
            // duplicate rows.
            for (Pair<MDFObject, MDFObject> pair : missingCheckouts) {
                IDetailEntry detailEntry = infoCreationService.createAndAddDetailEntry(detailPage);
                infoCreationService.createAndAddRefObjectReferenceCell(pair.getValue1(), detailEntry, typeColumn);
                infoCreationService.createAndAddRefObjectReferenceCell(pair.getValue2(), detailEntry, instanceColumn);
            }

            infoService.postInformation(information, true);
        });
        return error;
    }

}
