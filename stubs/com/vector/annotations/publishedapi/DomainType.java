package com.vector.annotations.publishedapi;

/**
 * Stand-in for the host's domains of the published API.
 */
public enum DomainType {
  /** The automation interface. */
  AUTOMATION_IF
}
