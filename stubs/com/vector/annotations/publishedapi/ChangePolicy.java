package com.vector.annotations.publishedapi;

/**
 * Stand-in for the host's change policies of a published API.
 */
public enum ChangePolicy {
  /** Members may be added, existing ones stay compatible. */
  ADDITIONS_ALLOWED
}
