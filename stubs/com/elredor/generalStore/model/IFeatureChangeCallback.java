package com.elredor.generalStore.model;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's callback that the repository calls on feature changes.
 */
public interface IFeatureChangeCallback {

  /** Whether the callback is to be called for changes in the given outermost package. */
  boolean isActive(MDFOutermostPackage outermostPackage);
}
