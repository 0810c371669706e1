/*
 * Every method of this reuse unit service throws UnsupportedOperationException. If code under test
 * asks it for a core integration, a boundary integration or an unintegrator, the test therefore
 * ends with that exception and nothing is integrated.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import java.util.Set;

import aquintos.mdf.reuseunit.IReuseUnitService;
import aquintos.mdf.reuseunit.IReuseUnitUnintegrator;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.novosoft.mdf.ext.MDFReuseUnitCoreIntegration;

/** The reuse unit service handed to the replace tests in which no integration or unintegration is due. */
final class NoReuseUnitService implements IReuseUnitService {

  @Override
  public MDFReuseUnitCoreIntegration createCoreIntegration(MDFReuseUnit reuseUnit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public MDFReuseUnitBoundaryIntegration createBoundaryIntegration(MDFReuseUnit reuseUnit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IReuseUnitUnintegrator createReuseUnitUnintegration(Set<MDFReuseUnit> excludedReuseUnits) {
    throw new UnsupportedOperationException();
  }
}
