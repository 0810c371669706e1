package vi.mdf.nodsl.modeling.util.modification;

import aquintos.mdf.modification.ModifiableObjectWrapper;
import aquintos.mdf.modification.ModifiableState;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.novosoft.mdf.ext.IIgnoreCheckInStatesAndLocksResult;

/**
 * Interface used to define how project specific modification state requirements are handled.
 * 
 */
public interface IAdditionalModificationStateHandler
{
	/** Constant used to access missing modifiable states. */
	public String MISSING_MODIFIABLE_STATES = "MissingModifiableStates";

	/**
	 * Method used to handle additional required modifiable state. This includes whether additional artifacts must be
	 * locked in case of the given locks. Besides that additionally required modification states may be added to the
	 * given information. Caller may check for dirty state of the given information afterwards to check whether
	 * additional modification states have been added. Note that each modifiable state requirement must be handled
	 * exactly once by handling it or by resolving lock requirements.
	 * 
	 * @param additionallyRequiredModeStates Must not be <code>null</code> must not contain <code>null</code> keys or
	 *            values. return/contains modes. When adding modification states, missing artifacts must be added into
	 *            based on context id. May be modified.
	 * @param autoLockArtifacts Flag whether missing modes should be locked.
	 * @param showWarningDialog Flag whether a warning dialog should be shown in case of modified state.
	 * @return May be <code>null</code> in case dialog has been canceled or in case operation could not succeed.
	 * @throws ExecutionException In case an execution error occurred.
	 */
	IStatus handleAdditionalRequiredModifiableStates(
			Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> additionallyRequiredModeStates,
			boolean autoLockArtifacts, boolean showWarningDialog) throws ExecutionException;

	/**
	 * Performs a project specific post operation locking with conflict checks for runtime required locks.
	 * 
	 * @param operation Operation to execute after locking has been finished.
	 * @param lockCheckResult as returned before execution of the operation.
	 * @param lockContext Must not be <code>null</code>.
	 * @param progressMonitor Monitor used to report progress.
	 * @return Status of operation. May be cancel or error. <code>null</code> if operation has been canceled.
	 */
	IStatus performPostOperationLockWithConflictCheck(IUndoableOperation operation,
			IIgnoreCheckInStatesAndLocksResult lockCheckResult, String lockContext,
			IProgressMonitor progressMonitor);
}
