package aquintos.mdf.modification;

import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's metamodel-specific checker of modifiable states (contributed through
 * the extension point isModifyableChecker or as an OSGi service).
 */
public interface IModifiableChecker {

  Set<ModifiableState> getRefObjectModifiableState(MDFObject mdfObject);

  Set<ModifiableState> getRefObjectModifiableState(MDFObject mdfObject, String attributeName);

  Set<ModifiableState> getRefObjectModifiableState(ModifiableObjectWrapper wrapper);

  /** The same checker without the lock checks. */
  IModifiableChecker getModifiableCheckerWithoutLockChecks();

  /** True when the metamodel feature lets the attribute change; false makes it read-only. */
  boolean isRefObjectReadOnlyByMetamodelFeature(MDFObject mdfObject, String attributeName);
}
