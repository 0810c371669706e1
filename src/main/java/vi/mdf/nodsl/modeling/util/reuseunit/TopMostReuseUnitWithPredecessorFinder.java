/*
 * Chooses the reuse unit that defines the context for a given one. A propagated copy is first
 * replaced by its main reuse unit. The code then walks up the composite parents while each one is
 * a reuse unit and keeps the highest one that has a predecessor. An optional set of excluded reuse
 * units stops the walk, and a second entry point returns null when no predecessor is found.
 */
package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.mdf.reuseunit.IContextDefiningReuseUnitFinder;

import java.util.Collections;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

/**
 * {@link IContextDefiningReuseUnitFinder} which returns the top most
 * {@link MDFReuseUnit} with a predecessor, or the given one if none has a
 * predecessor.
 */
public class TopMostReuseUnitWithPredecessorFinder implements
		IContextDefiningReuseUnitFinder {

	/**
	 * Empty by default, so the walk only stops at the first container that is not a reuse unit.
	 */
	private final Set<MDFReuseUnit> _excludedReuseUnits;

	public TopMostReuseUnitWithPredecessorFinder() {
		_excludedReuseUnits = Collections.emptySet();
	}

	public TopMostReuseUnitWithPredecessorFinder(
			Set<MDFReuseUnit> excludedReuseUnits) {
		_excludedReuseUnits = excludedReuseUnits;
	}

	@Override
	public MDFReuseUnit getContextDefiningReuseUnit(MDFReuseUnit reuseUnit) {
		// use the main ReuseUnit if the given one is a propagated copy
		MDFReuseUnit mainReuseUnit = MDFReuseUnitUtility
				.getMainReuseUnitIfIsPropagated(reuseUnit);
		return getContextDefiningReuseUnitInternal(mainReuseUnit);
	}

	private MDFReuseUnit getContextDefiningReuseUnitInternal(
			MDFReuseUnit reuseUnit) {
		MDFReuseUnit topMostReuseUnitWithPredecessor = reuseUnit;
		MDFObject current = reuseUnit;
		// Example: A contains B, which contains C, and only B has a predecessor; starting at C
		// returns B. If B were excluded, the walk would stop there and return C.
		while (current instanceof MDFReuseUnit) {
			MDFReuseUnit currentReuseUnit = (MDFReuseUnit) current;
			if (_excludedReuseUnits.contains(currentReuseUnit)) {
				break;
			}
			if (MDFReuseUnitUtility.hasPredecessor(currentReuseUnit)) {
				topMostReuseUnitWithPredecessor = currentReuseUnit;
			}
			current = current.refImmediateComposite();
		}
		return topMostReuseUnitWithPredecessor;
	}

	public MDFReuseUnit getContextDefiningReuseUnitForcePredecessor(
			MDFReuseUnit reuseUnit) {
		MDFReuseUnit mainReuseUnit = MDFReuseUnitUtility
				.getMainReuseUnitIfIsPropagated(reuseUnit);
		MDFReuseUnit contextReuseUnit = getContextDefiningReuseUnit(mainReuseUnit);
		// The start comes back unchanged both when it has its own predecessor and when nothing has
		// one, so this check tells those two cases apart.
		if (contextReuseUnit == mainReuseUnit
				&& !MDFReuseUnitUtility.hasPredecessor(contextReuseUnit)) {
			return null;
		}
		return contextReuseUnit;
	}

}
