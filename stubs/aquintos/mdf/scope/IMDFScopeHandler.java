package aquintos.mdf.scope;

import aquintos.mdf.scope.state.IScopeStateProvider;
import aquintos.utilities.concurrent.ICallable;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Stand-in for the host's scope handler of an outermost package: the registered scopes, the
 * active one, and the per-thread scope switches.
 */
public interface IMDFScopeHandler extends IScopeRootProvider {

  /** Scope switches that {@link #runWithScopeStates} sets for the time of a call. */
  enum MDFScopeState {
    DISABLED,
    DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE
  }

  IInternalMDFOutermostPackage getOutermostPackage();

  /** The registered scopes by scope UUID. */
  Map<String, IMDFScope> getScopes();

  boolean isScopeActive();

  String getActiveScopeUUID();

  IMDFScope getActiveScope();

  IStatus activateScope(String scopeUUID, IProgressMonitor monitor);

  IStatus deactivateActiveScope(IProgressMonitor monitor);

  IScopeStateProvider getScopeStateProvider();

  boolean isScopeDefinitionModeWithoutActiveScopeCheck();

  /** XMI-IDs of the additional scope roots of the active scope. */
  Collection<String> getAdditionalScopeRoots();

  IStatus addToActiveScope(Collection<? extends MDFObject> scopeRootObjects, boolean addToTemporaryScope,
      boolean loadObjects, IProgressMonitor progressMonitor);

  /** Switches the scope check off for this thread until the result is closed. */
  MDFAutoCloseable execWithDisabledScope();

  /** Switches the scope check on for this thread until the result is closed. */
  MDFAutoCloseable execWithEnabledScope();

  <T_Result, T_CallException extends Exception> T_Result runScopeDisabled(
      ICallable<T_Result, T_CallException> callable) throws T_CallException;

  <T_Result, T_CallException extends Exception> T_Result runWithScopeStates(EnumSet<MDFScopeState> scopeStates,
      ICallable<T_Result, T_CallException> callable) throws T_CallException;

  void addScopeChangeListener(IMDFScopeChangeListener listener);

  void removeScopeChangeListener(IMDFScopeChangeListener listener);
}
