package com.vector.annotations.publishedapi;

/**
 * Stand-in for the host's enumeration ChangePolicy.
 */
public enum ChangePolicy {
}
