package ru.novosoft.mdf.impl;

import ru.novosoft.mdf.ext.MDFAutoCloseable;

/**
 * Stand-in for the host's authority (access rights) service of an outermost package.
 */
public interface IAuthorityRepositoryService {

  /** Runs the action with authority management switched off. */
  void runAuthorityManagementDisabled(Runnable action);

  /** Switches authority management on until the returned handle is closed. */
  MDFAutoCloseable execWithTemporaryEnabledAuthority();
}
