package aquintos.mdf.reuseunit;

import ru.novosoft.mdf.ext.MDFReuseUnit;

/**
 * Stand-in for the host's helper service for reuse units.
 */
public interface IReuseUnitHelperService {

  /** Whether the origin of the (reused) reuse unit still exists. */
  boolean originReuseUnitExist(MDFReuseUnit reuseUnit);
}
