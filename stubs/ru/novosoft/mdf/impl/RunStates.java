package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's run states an outermost package can run a callable with.
 */
public enum RunStates {
  /** Run inside a transaction. */
  TRANSACTIONAL,
  /** No lazy loading of model parts. */
  DISABLED_DYNAMIC_LOAD,
  /** Authority management (access rights) off. */
  AUTHORITY_MANAGMENT_DISABLED,
  /** No recalculation of local reuse sequence numbers. */
  DISABLED_LRS_RECALCULATION,
  /** No change documentation. */
  DISABLED_CHANGE_DOCUMENTATION,
  /** No synchronization of containers. */
  DISABLED_SYNC_CONTAINERS
}
