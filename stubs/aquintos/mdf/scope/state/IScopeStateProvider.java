package aquintos.mdf.scope.state;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's provider of the scope state of model objects.
 */
public interface IScopeStateProvider {

  boolean isInScope(MDFObject mdfObject);

  boolean isOutOfScopeNavigable(MDFObject mdfObject);

  /** XMI-IDs of the additional scope roots. */
  Collection<String> getAdditionalScopeRoots();

  /** Told when a scope has been activated; providers that keep no state ignore it. */
  default void scopeActivated() {
  }
}
