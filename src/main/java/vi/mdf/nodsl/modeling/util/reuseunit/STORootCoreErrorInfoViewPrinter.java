/*
 * Registers, as an OSGi component offered under IInformationViewPrinter, the printer for root core
 * errors of the reuse unit STO check. It gives the base class the error type it handles and
 * localized headers for three columns: affected instance, parent artifact and asset of the
 * instance.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import org.osgi.service.component.annotations.Component;

import vi.info.service.IInformationViewPrinter;
import vi.mdf.nodsl.modeling.util.reuseunit.MDFReuseUnitSTOCheckerResult.ErrorType;

/**
 * Information view printer for a {@link MDFReuseUnitSTOCheckerResult} of the
 * type {@link ErrorType#ROOT_ERROR}.
 */
@Component(service = IInformationViewPrinter.class)
public class STORootCoreErrorInfoViewPrinter extends
		AbstractSTOErrorInfoViewPrinter {

	@Override
	protected String getAffectedInstanceColumnNLSKey() {
		return Messages.getString("STO.RootCoreError.AffectedInstanceColumn");
	}

	@Override
	protected String getRelatedArtifactColumnNLSKey() {
		return Messages.getString("STO.RootCoreError.ParentArtifactColumn");
	}

	/**
	 * The placeholder is passed to the message lookup, which fills it into the header text.
	 */
	@Override
	protected String getAssetOfInstanceColumnNLSKey(String metaClassPlaceholder) {
		return Messages.getString(
				"STO.RootCoreError.AssetOfInstanceColumn",
				metaClassPlaceholder);
	}

	@Override
	protected ErrorType getErrorType() {
		return ErrorType.ROOT_ERROR;
	}
}
