package aquintos.mdf.modification;

import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's service that checks the modifiable states of diagram elements first.
 */
public interface IDiagramModifyableChecker {

  Set<ModifiableState> getModifiableState(MDFObject mdfObject);
}
