package aquintos.mdf.scope;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Stand-in for the host's service that defines the default (initial) scope of a model.
 */
public interface IDefaultScopeDefinitionProvider {

  /** XMI-IDs of the roots that belong to the default scope. */
  Set<String> getDefaultScopeDefinition(MDFOutermostPackage outermostPackage);

  /** Whether the model allows the default initial scope definition. */
  IStatus checkModelForScope();

  /** XMI-IDs of the roots loaded initially. */
  Set<String> getInitialLoadedRoots(IInternalMDFOutermostPackage outermostPackage);
}
