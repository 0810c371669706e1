/*
 * Recomputes the marker after model changes in two passes that share one calculator, so its caches
 * prevent a pair being handled twice across passes. The first pass handles association changes,
 * the second walks subtrees under composite changes.
 */
package vi.mdf.nodsl.modeling.util.submodelcontext;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.MDFRelationInfo;

public class SubModelForeignCalculationHelper {

	/**
	 * Calculates the marker attribute 'IsSubModelForeign'.
	 */
	public void calculateForRelationChanges(List<RelationChange> associationRelationChanges,
					Set<MDFObject> compositeRelationChanges, MDFOutermostPackage outermostPackage) {
		MarkForeignProductLine calculationResultConsumer = new MarkForeignProductLine();
		SubModelForeignCalculator calculator = new SubModelForeignCalculator(outermostPackage,
						calculationResultConsumer);

		for (RelationChange relationChange : associationRelationChanges) {
			MDFObject source = relationChange.getSource();
			MDFRelationInfo relationInfo = relationChange.getRelationInfo();
			if (!source.mdfIsRemoved()) {
				// Fills the calculator's root cache, which calculateForReference then reuses for
				// the same source.
				Set<MDFObject> upstreamSubModelContexts = calculator.getRelatedSubModelContexts(source);
				// Only sources with related sub model contexts need a calculation.
				if (!upstreamSubModelContexts.isEmpty()) {
					calculator.calculateForReference(source, relationInfo);
				}
			}
		}

		Set<MDFObject> childrenToCalculate = new HashSet<>();
		for (MDFObject source : compositeRelationChanges) {
			if (!source.mdfIsRemoved()) {
				childrenToCalculate.add(source);
			}
		}
		// The surviving objects are reduced with MDFObjectUtil.extractRoots before any subtree is
		// walked.
		childrenToCalculate = MDFObjectUtil.extractRoots(childrenToCalculate);
		// A NullProgressMonitor is never canceled unless told to, so every subtree runs to
		// completion.
		NullProgressMonitor progressMonitor = new NullProgressMonitor();
		for (MDFObject child : childrenToCalculate) {
			// True so that targets also get their opposite relation recomputed.
			calculator.calculateIsSubModelForeignForSubTree(child, true, progressMonitor);
		}
	}
}
