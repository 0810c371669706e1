package ru.novosoft.mdf.ext;

import java.util.Collection;

/**
 * Stand-in for the host's boundary integration of a reuse unit: the boundary artifacts to
 * integrate.
 */
public interface MDFReuseUnitBoundaryIntegration extends MDFReuseUnitIntegration {

  Collection<MDFObject> mdfGetBoundaryArtifactsToIntegrate();
}
