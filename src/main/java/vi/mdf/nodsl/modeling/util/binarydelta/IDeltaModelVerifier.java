/*
 * Extends the delta model contract with a check against a cache model's outermost package.
 */
package vi.mdf.nodsl.modeling.util.binarydelta;

import aquintos.deltamodel.IDeltaModel;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

public interface IDeltaModelVerifier extends IDeltaModel
{
	void verifyWithCacheModel(MDFOutermostPackage cacheModelRoot);
}
