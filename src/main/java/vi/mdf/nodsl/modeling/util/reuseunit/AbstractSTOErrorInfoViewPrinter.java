/*
 * Renders reuse-unit consistency errors of one error type as a detail page in the information
 * view, with one row per error. Subclasses choose the error type and the three column labels,
 * while the final print and check methods fix the flow. The input is first reduced to a set of
 * errors, and a placeholder is built from the distinct NLS names of their reuse units. The page
 * and its three columns are then created, and each error gets one entry with three reference cells
 * and one info log line.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.log.Log;
import aquintos.utilities.streams.Streams;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import vi.info.model.IDetailEntry;
import vi.info.model.IDetailPage;
import vi.info.model.IInformationEntry;
import vi.info.service.IInformationViewPrinter;
import vi.info.service.IMDFInfoModelFactory;
import vi.info.service.MDFInfoServiceFactory;

public abstract class AbstractSTOErrorInfoViewPrinter implements IInformationViewPrinter {
	
    @Override
    public final void printToInformationView(Object objectToPrint, IInformationEntry information) {

        // A single error or a collection is reduced to a set, so duplicates collapse. Any other
        // input yields an empty set and a page without entries.
        Collection<ReuseUnitConsistencyError> errors = extractObjectToPrint(objectToPrint);

        // The distinct names come from a hash set, so their order is not fixed: two names A and B
        // give either A/B or B/A.
        String metaClassPlaceholder = getAssetAndOrAddinsPlaceholder(errors.stream().map(error -> error.getReuseUnit().refNLSName()).collect(Collectors.toSet()).iterator());

        IMDFInfoModelFactory mdfInfoModelFactory = MDFInfoServiceFactory.getInfoModelFactory();
        IDetailPage detailPage = mdfInfoModelFactory.createAndAddDetailPage(information, true);

        STOErrorInfoColumnData columns = getColumnData(detailPage, mdfInfoModelFactory, metaClassPlaceholder);

        for (ReuseUnitConsistencyError error : errors) {
            // One entry for each error

            IDetailEntry entry = mdfInfoModelFactory.createAndAddDetailEntry(detailPage);

            // affected instance
            mdfInfoModelFactory.createAndAddRefObjectReferenceCell(error.getArtifact(), entry, columns.getAffectedInstanceColumn());
            // related artifact
            mdfInfoModelFactory.createAndAddRefObjectReferenceCell(error.getErrorObject(), entry, columns.getRelatedArtifactColumn());
            // asset of the affected instance
            mdfInfoModelFactory.createAndAddRefObjectReferenceCell(error.getReuseUnit(), entry, columns.getAssetOfInstanceColumn());
            
            // The log line reads the class of the artifact and of the error object, so both must
            // be non-null here.
            Log.printInfoText(new StringBuilder("STO-Error: Affected instance: '").append(error.getArtifact()).append(" (").append(error.getArtifact().mdfGetClass().mdfGetMofName()).append(")")
                              .append("', related artifact: '").append(error.getErrorObject()).append(" (").append(error.getErrorObject().mdfGetClass().mdfGetMofName()).append(")")
                              .append("', asset: '").append(error.getReuseUnit()).append("'")
                              .toString());
        }
    }

    @Override
    public final boolean canPrintToInformationView(Object objectToPrintType) {

        // Accepts only the exact error type constant returned by getErrorType; any other object,
        // including null, is rejected.
        if (objectToPrintType instanceof MDFReuseUnitSTOCheckerResult.ErrorType && objectToPrintType == getErrorType()) {
            return true;
        }
        return false;
    }

    private Set<ReuseUnitConsistencyError> extractObjectToPrint(Object objectToPrint) {

        Set<ReuseUnitConsistencyError> toPrint = new HashSet<>();

        if (objectToPrint instanceof ReuseUnitConsistencyError) {
            toPrint.add((ReuseUnitConsistencyError) objectToPrint);
        } else if (objectToPrint instanceof Collection) {
            Collection<?> colToPrint = (Collection<?>) objectToPrint;
            // Collection elements that are not ReuseUnitConsistencyError instances are dropped by
            // the filtering cast.
            return Streams.filterCast(colToPrint.stream(), ReuseUnitConsistencyError.class).collect(Collectors.toSet());
        }

        return toPrint;
    }

    private STOErrorInfoColumnData getColumnData(IDetailPage detailPage, IMDFInfoModelFactory mdfInfoModelFactory, String metaClassPlaceholder) {

        return new STOErrorInfoColumnData(mdfInfoModelFactory.createAndAddColumn(detailPage, getAffectedInstanceColumnNLSKey(), 200),
                mdfInfoModelFactory.createAndAddColumn(detailPage, getRelatedArtifactColumnNLSKey(), 200),
                mdfInfoModelFactory.createAndAddColumn(detailPage, getAssetOfInstanceColumnNLSKey(metaClassPlaceholder), 200));
    }

    protected abstract MDFReuseUnitSTOCheckerResult.ErrorType getErrorType();

    protected abstract String getAffectedInstanceColumnNLSKey();

    protected abstract String getRelatedArtifactColumnNLSKey();

    protected abstract String getAssetOfInstanceColumnNLSKey(String metaClassPlaceholder);

    /**
     * Returns an empty string for an empty iterator; the slash goes only between names, never
     * after the last one.
     */
    private String getAssetAndOrAddinsPlaceholder(Iterator<String> nlsNamesIterator) {
        StringBuilder stringBuilder = new StringBuilder();

        while (nlsNamesIterator.hasNext()) {
            String name = nlsNamesIterator.next();
            stringBuilder.append(name);

            if (nlsNamesIterator.hasNext()) {
                stringBuilder.append("/"); //$NON-NLS-1$
            }
        }

        return stringBuilder.toString();
    }

}
