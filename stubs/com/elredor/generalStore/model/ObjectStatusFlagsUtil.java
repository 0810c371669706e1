package com.elredor.generalStore.model;

/**
 * Stand-in for the host's helper for the status flag word of a model object (checked out,
 * locked, newest revision ...): tests, sets and clears bit masks in an int.
 */
public class ObjectStatusFlagsUtil {

  /** Whether every bit of the mask is set in the flags. */
  public static boolean containsFlags(int flags, int mask) {
    return (flags & mask) == mask;
  }

  /** The flags with every bit of the mask set. */
  public static int setFlags(int flags, int mask) {
    return flags | mask;
  }

  /** The flags with every bit of the mask cleared. */
  public static int clearFlags(int flags, int mask) {
    return flags & ~mask;
  }
}
