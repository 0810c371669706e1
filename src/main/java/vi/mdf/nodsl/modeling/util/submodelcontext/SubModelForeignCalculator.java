/*
 * Supplies the context roots from the metamodel's sub model context knowledge: an object's root,
 * and for a root its upstream roots collected with argument 0.
 */
package vi.mdf.nodsl.modeling.util.submodelcontext;

import aquintos.mdf.mmregistry.ISubModelContextKnowledge;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

public class SubModelForeignCalculator extends AbstractForeignContextRelationsCalculator {
	private ISubModelContextKnowledge _subModelContextKnowledge;

	public SubModelForeignCalculator(MDFOutermostPackage outermostPackage,
					Consumer<ForeignRelationsCalculationResult> calculationResultConsumer) {
		super(calculationResultConsumer);
		// Looked up once at construction; every later root query goes to this object.
		_subModelContextKnowledge = outermostPackage.getMDFMetamodelMetadata().getSubModelContextKnowledge();
	}

	@Override
	protected MDFObject getContextRoot(MDFObject object) {
		return _subModelContextKnowledge.getSubModelContextRoot(object);
	}

	@Override
	protected Set<MDFObject> createRelatedContextRootSet(MDFObject contextRoot) {
		// Copied into a fresh HashSet, which the base class then caches per root.
		return new HashSet<>(_subModelContextKnowledge.collectUpstreams(contextRoot, 0));
	}

}
