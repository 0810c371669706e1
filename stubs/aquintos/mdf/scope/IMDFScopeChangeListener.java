package aquintos.mdf.scope;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stand-in for the host's listener for scope changes.
 */
public interface IMDFScopeChangeListener {

  void scopeChanged(MDFScopeChangeEvent scopeChangeEvent, IProgressMonitor monitor);

  /** Delivers buffered (delayed) events at once. */
  void scopeChanged(Collection<MDFScopeChangeEvent> scopeChangeEvents, IProgressMonitor monitor);
}
