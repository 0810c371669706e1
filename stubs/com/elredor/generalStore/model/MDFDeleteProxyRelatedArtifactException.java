package com.elredor.generalStore.model;

/**
 * Stand-in for the host's exception MDFDeleteProxyRelatedArtifactException.
 */
public class MDFDeleteProxyRelatedArtifactException extends RuntimeException {
}
