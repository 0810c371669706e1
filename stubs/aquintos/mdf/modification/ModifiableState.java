package aquintos.mdf.modification;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Stand-in for the host's modifiable states of a model element (checked out, locked, write
 * access ...) and the fixed, unmodifiable sets of states that the edit checks require.
 */
public enum ModifiableState {
  /** The element is a working copy. */
  CHECKED_OUT,
  /** The user has write permission. */
  WRITE_ACCESS,
  /** The metamodel lets the element change. */
  CHANGEABLE,
  /** The element holds an exclusive lock of the user. */
  LOCKED,
  /** The element holds a shared lock of the user. */
  SHARED_LOCKED,
  /** The element and its subtree are exclusively locked. */
  TREE_LOCKED,
  /** The element and its subtree are shared locked. */
  SHARED_TREE_LOCKED,
  /** The element may be reused. */
  REUSABLE;

  /** No state: nothing can be edited. */
  public static final Set<ModifiableState> EDITABLE_NOTHING = Collections.unmodifiableSet(EnumSet.noneOf(ModifiableState.class));

  /** Every state: no restriction. */
  public static final Set<ModifiableState> ALL_AVAILABLE_STATES = Collections.unmodifiableSet(EnumSet.allOf(ModifiableState.class));

  /** Writing without a lock or checkout. */
  public static final Set<ModifiableState> WRITEABLE = Collections.unmodifiableSet(EnumSet.of(WRITE_ACCESS, CHANGEABLE));

  /** Writing where the metamodel's changeable flag is not asked for. */
  public static final Set<ModifiableState> WRITE_WITHOUT_CHANGEABLE = Collections.unmodifiableSet(EnumSet.of(WRITE_ACCESS));

  /** Version attributes of a checked-out element, once it is locked. */
  public static final Set<ModifiableState> EDITABLE_VERSION_IF_LOCKED = Collections.unmodifiableSet(EnumSet.of(CHECKED_OUT, WRITE_ACCESS, CHANGEABLE));

  /** Version attributes: checked out, locked and writeable. */
  public static final Set<ModifiableState> EDITABLE_VERSION = Collections.unmodifiableSet(EnumSet.of(CHECKED_OUT, LOCKED, WRITE_ACCESS, CHANGEABLE));

  /** Content (children) of an element: checked out and writeable. */
  public static final Set<ModifiableState> EDITABLE_CONTENT = Collections.unmodifiableSet(EnumSet.of(CHECKED_OUT, WRITE_ACCESS, CHANGEABLE));

  /** Context and non-finalizable attributes: locked and writeable, no checkout needed. */
  public static final Set<ModifiableState> EDITABLE_CONTEXT_OR_NON_FINALIZABLE = Collections.unmodifiableSet(EnumSet.of(LOCKED, WRITE_ACCESS, CHANGEABLE));

  /** An exclusive lock and nothing else. */
  public static final Set<ModifiableState> LOCKED_ONLY = Collections.unmodifiableSet(EnumSet.of(LOCKED));

  /** A shared lock and nothing else. */
  public static final Set<ModifiableState> SHARED_LOCKED_ONLY = Collections.unmodifiableSet(EnumSet.of(SHARED_LOCKED));
}
