/*
 * Sorts MDFObjects by an order index read through each object's composite relation: the opposite
 * relation's order-relevant attribute supplies the value, and objects without one sort last.
 * Objects with equal indexes are ordered by UUID, ignoring case.
 */
package vi.mdf.nodsl.modeling.util.comparator;

import java.io.Serializable;
import java.util.Comparator;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Compares MDFObjects according to their custom sort position defined in their
 * attribute value.
 */
public class RelationIndexAttributeComparator implements Comparator<MDFObject>, Serializable {

	private static final long serialVersionUID = -4589564862003844224L;

	/**
	 * Used for objects with no usable index so that they sort after every indexed object.
	 */
	private static final int DEFAULT_SORT_VALUE = Integer.MAX_VALUE;

	@Override
	public int compare(MDFObject o1, MDFObject o2) {
		final int o1Index = getOrderAttributeValue(o1);
		final int o2Index = getOrderAttributeValue(o2);

		// Equal indexes, including two defaulted ones, fall back to UUID so the order stays
		// deterministic.
		if (o1Index == o2Index) {
			return getDefaultCustomOrderCompare(o1, o2);
		}
		return Integer.compare(o1Index, o2Index);
	}

	private static int getOrderAttributeValue(final MDFObject artefact) {
		if (artefact.mdfGetImmediateCompositeRelationInfo() != null) {
			if (artefact.mdfGetImmediateCompositeRelationInfo().getOppositeRelationInfo() != null) {
				if (artefact.mdfGetImmediateCompositeRelationInfo().getOppositeRelationInfo()
						.getOrderRelevantAttribute() != null) {
					final int orderIndex = (int) artefact.mdfGetImmediateCompositeRelationInfo()
							.getOppositeRelationInfo().getOrderRelevantAttribute().getValue(artefact);
					// A negative stored index counts as unset, e.g. -1 becomes Integer.MAX_VALUE.
					if (orderIndex < 0) {
						return DEFAULT_SORT_VALUE;
					}
					return orderIndex;
				}
			}
		}
		return DEFAULT_SORT_VALUE;
	}

	private static int getDefaultCustomOrderCompare(final MDFObject o1, final MDFObject o2) {
		return String.CASE_INSENSITIVE_ORDER.compare(o1.getUUID(), o2.getUUID());
	}
}
