/*
 * Pairs a source object with one of its relations, as input to
 * SubModelForeignCalculationHelper.calculateForRelationChanges.
 */
package vi.mdf.nodsl.modeling.util.submodelcontext;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRelationInfo;

public class RelationChange {
	private final MDFObject _source;
	private final MDFRelationInfo _relationInfo;

	public RelationChange(MDFObject source, MDFRelationInfo relationInfo) {
		_source = source;
		_relationInfo = relationInfo;
	}

	public MDFObject getSource() {
		return _source;
	}

	public MDFRelationInfo getRelationInfo() {
		return _relationInfo;
	}
}
