package ru.novosoft.mdf.ext;

import aquintos.mdf.modification.ModifiableState;

import java.util.EnumSet;
import java.util.Map;

import ru.novosoft.mdf.impl.locallychanged.LocallyChangedRelations;

/**
 * Stand-in for the host's record of what a change made while check-in states and locks were
 * ignored is missing (states per object, changed relations).
 */
public interface IIgnoreCheckInStatesAndLocksResult {

  /** Reserves the check-out of the version for the object with the given UUID. */
  void addCheckoutReservation(String versionId, String uuid);

  /** Whether the recorded changes can be added. */
  boolean canAdd();

  Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStates();

  void putMissingArtefactState(MDFObjectWrapper wrapper, ModifiableState missingState);

  void removeMissingArtifactState(MDFObjectWrapper wrapper, ModifiableState missingState);

  LocallyChangedRelations getChangeRelations();

  /** The wrapper recorded for the object with the given UUID; null if there is none. */
  MDFObjectWrapper getMDFObjectWrapper(String uuid);
}
