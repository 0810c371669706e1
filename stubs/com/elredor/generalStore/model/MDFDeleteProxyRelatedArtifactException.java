package com.elredor.generalStore.model;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's exception raised when an artifact related to a proxy is to be
 * deleted; its message names that artifact.
 */
public class MDFDeleteProxyRelatedArtifactException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MDFDeleteProxyRelatedArtifactException(MDFObject artifact) {
    super("Artifact related to a proxy must not be changed or deleted: " + artifact);
  }
}
