package host.model;

import aquintos.utilities.IListenerRegistration;
import aquintos.utilities.concurrent.ICallable;
import aquintos.utilities.status.ResultStatus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.novosoft.mdf.ext.undo.IMDFUndoActionsCollector;
import ru.novosoft.mdf.ext.undo.MDFUndoManager;
import ru.novosoft.mdf.ext.undo.MDFUndoableAction;

import vi.status.nodsl.base.IResultStatus;

/**
 * Part of the stand-in host's in-memory repository: the undo manager of an outermost package.
 * While an operation of the package runs ({@link #isExecuting()}), enlisted actions are collected
 * into one step; {@link #undo()} and {@link #redo()} undo and redo the last step. Unlogged runs
 * suspend the collecting.
 */
public final class UndoManager implements MDFUndoManager {

  private final String _contextId;

  private final Deque<List<MDFUndoableAction>> _undoSteps = new ArrayDeque<>();

  private final Deque<List<MDFUndoableAction>> _redoSteps = new ArrayDeque<>();

  private final List<Runnable> _flushListeners = new CopyOnWriteArrayList<>();

  private List<MDFUndoableAction> _currentStep;

  private int _stepDepth;

  private int _suspended;

  private boolean _undoing;

  private boolean _redoing;

  UndoManager(String contextId) {
    _contextId = contextId;
  }

  /** Starts a step (nested starts belong to the outermost step). */
  void beginStep() {
    if (_stepDepth++ == 0) {
      _currentStep = new ArrayList<>();
    }
  }

  /** Ends the step started last; the outermost one becomes undoable if it collected actions. */
  void endStep() {
    if (_stepDepth > 0 && --_stepDepth == 0) {
      if (!_currentStep.isEmpty()) {
        _undoSteps.push(_currentStep);
        _redoSteps.clear();
      }
      _currentStep = null;
    }
  }

  /** Undoes the last step (its actions in reverse order); false if there is none. */
  public boolean undo() {
    List<MDFUndoableAction> step = _undoSteps.poll();
    if (step == null) {
      return false;
    }
    _undoing = true;
    try {
      for (int i = step.size() - 1; i >= 0; i--) {
        step.get(i).undo();
      }
    }
    finally {
      _undoing = false;
    }
    _redoSteps.push(step);
    return true;
  }

  /** Redoes the last undone step; false if there is none. */
  public boolean redo() {
    List<MDFUndoableAction> step = _redoSteps.poll();
    if (step == null) {
      return false;
    }
    _redoing = true;
    try {
      step.forEach(MDFUndoableAction::redo);
    }
    finally {
      _redoing = false;
    }
    _undoSteps.push(step);
    return true;
  }

  @Override
  public void enlistUndo(MDFUndoableAction action) {
    if (isExecuting()) {
      _currentStep.add(action);
    }
  }

  @Override
  public void enlistMissingStateUndo(MDFUndoableAction action) {
    enlistUndo(action);
  }

  private <T, E extends Exception> IResultStatus<T> unlogged(ICallable<T, E> callable) {
    _suspended++;
    try {
      return ResultStatus.createOK(callable.call());
    }
    catch (Exception e) {
      return ResultStatus.createError(e);
    }
    finally {
      _suspended--;
    }
  }

  @Override
  public <T, E extends Exception> IResultStatus<T> runUnloggedAuto(ICallable<T, E> callable) {
    return unlogged(callable);
  }

  @Override
  public <T, E extends Exception> IResultStatus<T> runUnlogged(ICallable<T, E> callable,
      IMDFUndoActionsCollector.PostAction postAction) {
    return unlogged(callable);
  }

  @Override
  public IStatus runUnloggedAuto(Runnable runnable) {
    return unlogged(() -> {
      runnable.run();
      return null;
    });
  }

  @Override
  public IStatus runUnlogged(Runnable runnable, IMDFUndoActionsCollector.PostAction postAction) {
    return runUnloggedAuto(runnable);
  }

  @Override
  public IStatus runUnloggedWithAutoLock(Runnable runnable) {
    return runUnloggedAuto(runnable);
  }

  @Override
  public IStatus runForDiagramSynchronization(Runnable runnable) {
    runnable.run();
    return Status.OK_STATUS;
  }

  /** Whether an operation runs whose actions are collected. */
  @Override
  public boolean isExecuting() {
    return _currentStep != null && _suspended == 0 && !_undoing && !_redoing;
  }

  @Override
  public boolean isUndoing() {
    return _undoing;
  }

  @Override
  public boolean isRedoing() {
    return _redoing;
  }

  @Override
  public boolean isSuspended() {
    return _suspended > 0;
  }

  @Override
  public boolean isProbablyOutOfTimelineChange() {
    return false;
  }

  @Override
  public boolean isInErrorState() {
    return false;
  }

  @Override
  public String getContextId() {
    return _contextId;
  }

  /** Forgets all steps and tells the flush listeners. */
  @Override
  public void notifyFlushUndo() {
    _undoSteps.clear();
    _redoSteps.clear();
    _flushListeners.forEach(Runnable::run);
  }

  @Override
  public IListenerRegistration addFlushUndoListener(Runnable runnable) {
    _flushListeners.add(runnable);
    return new IListenerRegistration() {
    };
  }

  @Override
  public String getLabel() {
    return "Undo " + _contextId;
  }

  @Override
  public boolean matches(IUndoContext context) {
    return context == this;
  }
}
