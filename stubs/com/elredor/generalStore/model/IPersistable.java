package com.elredor.generalStore.model;

/**
 * Stand-in for the host's type of objects stored in the repository's database.
 */
public interface IPersistable {

  /** Whether the object is to be removed from the database with the next store. */
  boolean isScheduledForRemove();
}
