package com.elredor.generalStore.model;

/**
 * Stand-in for the host's exception GInconsistentContainerTypeStructure.
 */
public class GInconsistentContainerTypeStructure extends RuntimeException {
}
