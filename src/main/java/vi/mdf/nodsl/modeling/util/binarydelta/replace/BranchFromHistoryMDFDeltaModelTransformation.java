/*
 * Configures the reuse-from-history transformation for branching. It always creates new contexts
 * for types, and it names the container for additional artifacts after the moment of the call.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * A specific transformation for branching from the history of a corresponding
 * line
 * 
 */
public class BranchFromHistoryMDFDeltaModelTransformation extends ReuseFromHistoryMDFDeltaModelTransformation {

	/**
	 * @param mainOutermostPackage
	 * @param parent
	 * @param historyArtifactToReuse
	 */
	public BranchFromHistoryMDFDeltaModelTransformation(final MDFOutermostPackage mainOutermostPackage,
			final MDFObject parent, final MDFObject historyArtifactToReuse) {
		super(mainOutermostPackage, parent, historyArtifactToReuse);
	}

	/**
	 * @see vi.mdf.nodsl.modeling.util.binarydelta.replace.ReuseFromHistoryMDFDeltaModelTransformation#isCreateNewContextForTypes()
	 */
	@Override
	protected boolean isCreateNewContextForTypes() {
		// Always true, so branching differs from plain reuse by giving types new contexts.
		return true;
	}

	/**
	 * @see vi.mdf.nodsl.modeling.util.binarydelta.replace.ReuseFromHistoryMDFDeltaModelTransformation#generateNameForAdditionalArtifactsContainer()
	 */
	@Override
	protected String generateNameForAdditionalArtifactsContainer() {
		// Formats the current time in the system default zone as RFC 1123. The format has
		// one-second resolution, so two names generated within the same second are identical.
		return new StringBuilder("Branch from history at ") //$NON-NLS-1$
				.append(ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME)).toString();
	}
}
