/*
 * Carries one outcome from the calculator to its consumer: the source object, the relation,
 * whether any target lies in a related context root, and the targets grouped by their foreign
 * context roots.
 */
package vi.mdf.nodsl.modeling.util.submodelcontext;

import aquintos.utilities.collections.MultiValueSetMap;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRelationInfo;

public class ForeignRelationsCalculationResult {
	private MDFObject _source;
	private MDFRelationInfo _relation;
	/**
	 * Can be true while the foreign map still holds targets in other, unrelated roots.
	 */
	private boolean _isRelated;
	private MultiValueSetMap<MDFObject, MDFObject> _foreignSubModelContexts;

	public ForeignRelationsCalculationResult(MDFObject source, MDFRelationInfo relation, boolean isRelated,
					MultiValueSetMap<MDFObject, MDFObject> foreignSubModelContexts) {
		_source = source;
		_relation = relation;
		_isRelated = isRelated;
		_foreignSubModelContexts = foreignSubModelContexts;
	}

	public MDFObject getSource() {
		return _source;
	}

	public MDFRelationInfo getRelation() {
		return _relation;
	}

	public boolean isRelated() {
		return _isRelated;
	}

	public MultiValueSetMap<MDFObject, MDFObject> getForeignSubModelContexts() {
		return _foreignSubModelContexts;
	}

}
