package com.elredor.generalStore.model;

/**
 * Stand-in for the host's view of a model object's status flags (check-out, lock, revision,
 * scope and change states). Every implementation is also an MDFObject.
 */
public interface GMDObject {

  /** The whole status flag word (see {@link ObjectStatusFlagsUtil}). */
  int getObjectStatusFlags();

  void setObjectStatusFlags(int flags);

  boolean isCheckedout();

  void setCheckoutStatus(boolean checkedOut);

  boolean isCheckedoutInDatabase();

  void setDBCheckoutStatus(boolean checkedOutInDatabase);

  boolean isLocked();

  void setLockStatus(boolean locked);

  boolean isSharedLocked();

  void setSharedLockStatus(boolean sharedLocked);

  boolean isNewestRevision();

  void setNewestRevisionStatus(boolean newestRevision);

  /** Whether the object was deleted and created again locally. */
  boolean isRecreatedLocally();

  void setRecreatedLocallyStatus(boolean recreatedLocally);

  boolean isInScope();

  void setInScope(boolean inScope);

  /** Whether the object is outside the scope but on the path to an object in scope. */
  boolean isOutOfScopeNavigable();

  void setOutOfScopeNavigable(boolean outOfScopeNavigable);

  /** Whether the object is a reuse whose original cannot be read. */
  boolean hasInvisibleReuse();

  void setInvisibleReuse(boolean invisibleReuse);

  /** Whether a child hidden from the current user has changed. */
  boolean hasHiddenChildrenChanged();

  void setChanged(boolean changed);

  /** Marks the object as changed with the access check disabled. */
  void setDisabledCheckAccessStatus(boolean disabledCheckAccess);
}
