package ru.novosoft.mdf.ext;

import java.util.Collection;

import ru.novosoft.mdf.impl.CloneEnvironment;

/**
 * Stand-in for the host's reuse unit: a model object that groups core artifacts (owned by the
 * unit) and boundary artifacts (referenced by it), may contain further reuse units, and may have
 * been cloned from an origin reuse unit.
 */
public interface MDFReuseUnit extends MDFObject {

  Collection<MDFObject> mdfGetReuseUnitCore();

  Collection<MDFObject> mdfGetReuseUnitBoundary();

  Collection<MDFReuseUnit> mdfGetContainedReuseUnits();

  MDFReuseUnitCoreIntegration mdfGetCoreIntegration();

  MDFReuseUnitBoundaryIntegration mdfGetBoundaryIntegration();

  /** The reuse unit this one was cloned from; null if there is none or it is not accessible. */
  MDFReuseUnit mdfGetOriginReuseUnit();

  /** Whether the origin reuse unit exists but cannot be accessed. */
  boolean mdfHasInaccessibleOrigin();

  boolean mdfHasTraceAssignment();

  /** Clones this reuse unit under the given integration owners. */
  MDFReuseUnit mdfCloneReuseUnit(MDFReuseUnitCoreIntegrationOwner coreIntegrationOwner,
      MDFReuseUnitBoundaryIntegrationOwner boundaryIntegrationOwner, boolean verifyCheckedIn, boolean flag);

  /** Clones this reuse unit under the given integration owners with the given environment. */
  MDFReuseUnit mdfCloneReuseUnit(MDFReuseUnitCoreIntegrationOwner coreIntegrationOwner,
      MDFReuseUnitBoundaryIntegrationOwner boundaryIntegrationOwner, CloneEnvironment cloneEnvironment,
      boolean verifyCheckedIn);
}
