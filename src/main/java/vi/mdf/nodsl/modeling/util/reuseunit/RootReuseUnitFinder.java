package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.mdf.reuseunit.IContextDefiningReuseUnitFinder;

import ru.novosoft.mdf.ext.MDFReuseUnit;

/**
 * {@link IContextDefiningReuseUnitFinder} which always returns the root
 * {@link MDFReuseUnit}.
 */
public class RootReuseUnitFinder implements IContextDefiningReuseUnitFinder {

	@Override
	public MDFReuseUnit getContextDefiningReuseUnit(MDFReuseUnit reuseUnit) {
		// Ignores predecessors and exclusions, unlike TopMostReuseUnitWithPredecessorFinder.
		return MDFReuseUnitUtility.getRootReuseUnit(reuseUnit);
	}

}
