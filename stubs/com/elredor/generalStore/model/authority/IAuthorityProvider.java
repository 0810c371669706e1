package com.elredor.generalStore.model.authority;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's provider of the authority (rights) management of a model: which
 * objects are authority assignments and what they protect.
 */
public interface IAuthorityProvider<T, U, V> {

  /** The authority assignments held below the given artefact. */
  Collection<? extends MDFObject> getAuthorityRelevantChildren(MDFObject artefact);

  /** The artefact the given authority assignment protects, or null. */
  MDFObject getProtectedArtefactOfAuthorityAssignment(MDFObject authorityAssignment);

  /** Whether the rights forbid checking the artefact out as a new branch. */
  boolean isCheckoutBranchDenied(MDFObject artefact);

  /** Whether the rights forbid checking the artefact out as a new revision. */
  boolean isCheckoutRevisionDenied(MDFObject artefact);

  /** Switches the whitelist check (only whitelisted artefacts are visible) on or off. */
  void setEnableWhitelistCheckMode(boolean enable);
}
