package aquintos.mdf.scope;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Stand-in for the host's predefined scope: a scope given by a scope definition.
 */
public interface IMDFPredefinedScope extends IMDFScope {

  /** Replaces the scope definition, loading and unloading what changed. */
  IStatus updateScope(IMDFClientScopeHandler scopeHandler, IScopeDefinition scopeDefinition, boolean isActiveScope,
      IProgressMonitor monitor);
}
