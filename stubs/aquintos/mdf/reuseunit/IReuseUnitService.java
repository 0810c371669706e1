package aquintos.mdf.reuseunit;

import java.util.Set;

import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.novosoft.mdf.ext.MDFReuseUnitCoreIntegration;

/**
 * Stand-in for the host's reuse unit service.
 */
public interface IReuseUnitService {

  /** Creates the core integration of the reuse unit. */
  MDFReuseUnitCoreIntegration createCoreIntegration(MDFReuseUnit reuseUnit);

  /** Creates the boundary integration of the reuse unit. */
  MDFReuseUnitBoundaryIntegration createBoundaryIntegration(MDFReuseUnit reuseUnit);

  /** A new unintegration that leaves the excluded reuse units alone. */
  IReuseUnitUnintegrator createReuseUnitUnintegration(Set<MDFReuseUnit> excludedReuseUnits);
}
