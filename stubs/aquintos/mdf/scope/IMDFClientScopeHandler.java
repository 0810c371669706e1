package aquintos.mdf.scope;

import java.util.Collection;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's client-side scope handler: adds scope definition mode, additional and
 * last active scope roots, and scope change events.
 */
public interface IMDFClientScopeHandler extends IMDFScopeHandler {

  boolean isScopeDefinitionMode();

  void setLastActiveScopeXMIIDs(Set<String> scopeRootXmiids);

  Collection<String> getLastActiveScopeXMIIDs();

  Collection<String> getLastActiveAdditionalScopeRoots();

  /** Root XMI-IDs of the active scope, the temporary ones only on request. */
  Set<String> getActiveScopeRootXmiids(boolean includeTemporaries);

  Collection<MDFObject> getElementsInActiveTemporaryScope();

  void addAdditionalScopeRoots(Collection<String> additionalScopeRootXmiids);

  void removeAdditionalScopeRoots(Collection<String> scopeRootsToRemove);

  void clearAdditionalScopeRoots();

  void fireScopeChangeEvent(MDFScopeChangeEvent scopeChangeEvent);

  void fireScopeLoaded(String activeScopeUUID);
}
