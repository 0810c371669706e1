package aquintos.mdf.scope;

import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the host's scope definition: a named model element that lists scope artifacts and
 * sub-scopes.
 */
public interface IScopeDefinition {

  String getName();

  /** XMI-ID of the element that defines the scope. */
  String getScopeXmiId();

  Collection<IScopeDefinition> getSubScopes();

  /** XMI-IDs of all artifacts of this definition and its sub-scopes, filtered. */
  Collection<String> getCompleteFilteredScopeArtifactXmiids();

  void replaceXmiids(Map<String, String> old2NewXmiids);
}
