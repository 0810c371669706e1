package ru.novosoft.mdf.ext;

import java.util.Collection;

/**
 * Stand-in for the host's owner of boundary integrations.
 */
public interface MDFReuseUnitBoundaryIntegrationOwner extends MDFObject {

  /** The owned boundary integrations (a live collection). */
  Collection<MDFObject> mdfGetBoundaryIntegrations();
}
