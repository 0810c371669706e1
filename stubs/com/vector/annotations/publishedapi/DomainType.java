package com.vector.annotations.publishedapi;

/**
 * Stand-in for the host's enumeration DomainType.
 */
public enum DomainType {
}
