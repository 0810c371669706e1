/*
 * Registers, as an OSGi component offered under IInformationViewPrinter, the printer for type
 * inconsistency errors of the reuse unit STO check. It gives the base class the error type it
 * handles and localized headers for the affected instance, its type and its asset.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import org.osgi.service.component.annotations.Component;

import vi.info.service.IInformationViewPrinter;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitSTOCheckerResult.ErrorType;

/**
 * Information view printer for a {@link MDFReuseUnitSTOCheckerResult} of the
 * type {@link ErrorType#TYPE_ERROR}.
 */
@Component(service = IInformationViewPrinter.class)
public class STOTypeInconsistencyErrorInfoViewPrinter extends
		AbstractSTOErrorInfoViewPrinter {

	@Override
	protected String getAffectedInstanceColumnNLSKey() {
		return Messages.getString("STO.TypeError.AffectedInstanceColumn");
	}

	/**
	 * For this error, the related artifact column holds the type of the affected instance, which
	 * is why the TypeColumn key is used.
	 */
	@Override
	protected String getRelatedArtifactColumnNLSKey() {
		return Messages.getString("STO.TypeError.TypeColumn");
	}

	@Override
	protected String getAssetOfInstanceColumnNLSKey(String metaClassPlaceholder) {
		return Messages.getString(
				"STO.TypeError.AssetOfInstanceColumn", metaClassPlaceholder);
	}

	@Override
	protected ErrorType getErrorType() {
		return ErrorType.TYPE_ERROR;
	}
}
