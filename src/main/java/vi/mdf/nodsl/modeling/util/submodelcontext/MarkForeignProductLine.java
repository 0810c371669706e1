/*
 * Writes each result's related flag as the "IsSubModelForeign" marker attribute on the source
 * object, keyed by the relation's name.
 */
package vi.mdf.nodsl.modeling.util.submodelcontext;

import java.util.function.Consumer;

import lombok.SneakyThrows;

import ru.novosoft.mdf.ext.MDFAutoCloseable;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class MarkForeignProductLine implements Consumer<ForeignRelationsCalculationResult> {

	@Override
	@SneakyThrows
	public void accept(ForeignRelationsCalculationResult result) {
		IInternalMDFOutermostPackage repository = (IInternalMDFOutermostPackage)result.getSource()
						.mdfGetOutermostPackage();
		// The three modes apply only to this one write; try-with-resources closes them in reverse
		// order, and SneakyThrows rethrows checked exceptions without declaring them.
		try (MDFAutoCloseable changeDocumentation = repository.execWithChangeDocumentationDisabled();
						MDFAutoCloseable authManagement = repository.execWithAuthorityManagementDisabled();
						MDFAutoCloseable execWithMarkerAttributeSetting = repository
										.execWithAutoOrMarkerAttributeSetting()) {
			result.getSource().mdfSetMarkerAttributeValue("IsSubModelForeign", result.getRelation().getName(),
							result.isRelated());
		}
	}
}
