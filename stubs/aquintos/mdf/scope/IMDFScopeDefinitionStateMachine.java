package aquintos.mdf.scope;

import aquintos.utilities.ISafeAutoCloseable;

/**
 * Stand-in for the host's state machine of the scope definition mode.
 */
public interface IMDFScopeDefinitionStateMachine {

  void activateScopeDefinitionMode();

  void deactivateScopeDefinitionMode();

  /** Removes the scope filter until the result is closed. */
  ISafeAutoCloseable execWithScopeFilterDisabled();

  void dispose();
}
