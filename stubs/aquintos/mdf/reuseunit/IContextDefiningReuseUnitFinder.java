package aquintos.mdf.reuseunit;

import ru.novosoft.mdf.ext.MDFReuseUnit;

/**
 * Stand-in for the host's strategy that finds the reuse unit defining the context of a reuse unit.
 */
public interface IContextDefiningReuseUnitFinder {

  MDFReuseUnit getContextDefiningReuseUnit(MDFReuseUnit reuseUnit);
}
