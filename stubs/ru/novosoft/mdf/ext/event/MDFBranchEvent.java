package ru.novosoft.mdf.ext.event;

/**
 * Stand-in for the host's event of a changed branch name.
 */
public interface MDFBranchEvent {

  /** The UUID of the branch. */
  Object getChangedUUID();

  /** The new branch name. */
  Object getChangedValue();

  /** The old branch name. */
  Object getOldValue();
}
