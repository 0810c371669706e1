package ru.novosoft.mdf.ext;

import java.util.Collection;

/**
 * Stand-in for the host's core integration of a reuse unit: the core artifacts to integrate.
 */
public interface MDFReuseUnitCoreIntegration extends MDFReuseUnitIntegration {

  Collection<MDFObject> mdfGetCoreArtifactsToIntegrate();
}
