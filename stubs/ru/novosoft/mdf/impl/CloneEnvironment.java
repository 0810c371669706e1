package ru.novosoft.mdf.impl;

import aquintos.mdf.IArtifactCloneCallback;
import aquintos.mdf.ICloneEnvironment;
import aquintos.mdf.IRelationCloneCallback;
import aquintos.utilities.collections.IMultiValueMap;
import aquintos.utilities.collections.MultiValueSetMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFFile;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Stand-in for the host's clone environment: the settings of one clone operation (public flags
 * the caller sets before cloning) and what the clone records (original to clone, files, open
 * associations, external relations). Here a plain data holder; the cloning itself is done by the
 * model objects.
 */
public class CloneEnvironment implements ICloneEnvironment {

  /** How managed files of cloned elements are treated. */
  public enum FileCloningStrategy {
    /** The files are copied with their elements (the default). */
    copy,
    /** The files are not cloned. */
    none
  }

  /** The clone of the object the clone operation started at (set by the cloning object). */
  public MDFObject _clone;

  /** The outermost package the clones are created in. */
  public MDFOutermostPackage _destinationOutermostPackage;

  /** Whether the destination is another outermost package than the originals'. */
  public boolean _foreignDestinationOutermostPackage = false;

  /** Whether composite children are cloned too. */
  public boolean _withChildren = true;

  /** Whether attribute values are copied. */
  public boolean _withAttributes = true;

  /** Whether the relations among the cloned elements are cloned. */
  public boolean _cloneRelations = true;

  /** Whether relations to elements outside the cloned set are copied. */
  public boolean _copyExternalRelations = true;

  /** Whether external relations whose target needs no lock are copied. */
  public boolean _copyExternalRelationsIfTargetNeedsNoLock = true;

  /** Whether type-of relations are copied. */
  public boolean _copyIsTypeOfRelations = true;

  /** Whether context (configuration) attributes are copied. */
  public boolean _copyContextAttributes;

  /** Whether force-copy-context relations are followed. */
  public boolean _considerForceCopyContext = true;

  /** Whether the clones keep the originals' XMI-IDs. */
  public boolean _preserveXMIIDs = false;

  /** Whether the clones keep the originals' element UUIDs. */
  public boolean _preserveElementUUIDs = false;

  /** Whether the clones keep the originals' context UUID. */
  public boolean _preserveContextUUID = false;

  /** Whether automatically computed values are kept. */
  public boolean _preserveAutoValues = false;

  /** Whether setting the default marker on the clones is suppressed. */
  public boolean _disableSetDefaultMarker = false;

  /** Whether open association ends are recorded in {@link #_openAssociationMap}. */
  public boolean _fillOpenAssociationsSet = false;

  /** Whether relations are only recorded as open associations and not set. */
  public boolean _onlyFillOpenAssociationSet = false;

  /**
   * Whether the external relation table is opened while cloning (callers switch it off for a trial
   * clone); the in-memory repository records external relations in {@link #_allExternalRelations}
   * either way.
   */
  public boolean _openExternalRelationTable = true;

  public FileCloningStrategy _fileCloningStrategy = FileCloningStrategy.copy;

  /** Original element to its clone. */
  public final Map<MDFObject, MDFObject> _originalToClone = new HashMap<>();

  /** Original element to the role names of its open association ends. */
  public final Map<MDFObject, Set<String>> _openAssociationMap = new HashMap<>();

  /** Original element to the role names of its external relations whose target needs no lock. */
  public final Map<MDFObject, Set<String>> _relationsSetByTargetNeedNoLock = new HashMap<>();

  /** Original element to the role names of all its external relations. */
  public final IMultiValueMap<MDFObject, String> _allExternalRelations = new MultiValueSetMap<>();

  /** Original file to the new parent of its clone. */
  public final Map<MDFFile, MDFObject> _originalFile2newParent = new HashMap<>();

  /** Original file to the new file name of its clone. */
  public final Map<MDFFile, String> _originalFile2newFileName = new HashMap<>();

  /** Role names of the external relations that are not cloned. */
  public final Set<String> _ignoredExternalRelations = new HashSet<>();

  private final Map<MDFFile, MDFFile> _originalFileToClone = new HashMap<>();

  private boolean _reattachFiles = false;

  private IArtifactCloneCallback _artifactCloneCallback;

  private IRelationCloneCallback _relationCloneCallback;

  private IProxyRelationCallback _proxyRelationCallback;

  protected CloneEnvironment(MDFOutermostPackage destinationOutermostPackage, boolean copyContextAttributes) {
    _destinationOutermostPackage = destinationOutermostPackage;
    _copyContextAttributes = copyContextAttributes;
  }

  /**
   * An environment that clones for reuse into the given package: the clones get their own context,
   * so context attributes are not copied.
   */
  public static CloneEnvironment reuse(MDFOutermostPackage destinationOutermostPackage) {
    return new CloneEnvironment(destinationOutermostPackage, false);
  }

  /** An environment that copies into the given package, context attributes included. */
  public static CloneEnvironment copy(MDFOutermostPackage destinationOutermostPackage) {
    return new CloneEnvironment(destinationOutermostPackage, true);
  }

  @Override
  public MDFObject getClone() {
    return _clone;
  }

  /** Original element to its clone (the live map). */
  public Map<MDFObject, MDFObject> getOriginalToClone() {
    return _originalToClone;
  }

  /** Original file to its clone (the live map). */
  @Override
  public Map<MDFFile, MDFFile> getOriginalFileToClone() {
    return _originalFileToClone;
  }

  public boolean isForeignDestinationOutermostPackage() {
    return _foreignDestinationOutermostPackage;
  }

  /** Whether cloned files are attached to the originals' stored content. */
  public boolean isReattachFiles() {
    return _reattachFiles;
  }

  public void setReattachFiles(boolean reattachFiles) {
    _reattachFiles = reattachFiles;
  }

  public IArtifactCloneCallback getArtifactCloneCallback() {
    return _artifactCloneCallback;
  }

  public void setArtifactCloneCallback(IArtifactCloneCallback artifactCloneCallback) {
    _artifactCloneCallback = artifactCloneCallback;
  }

  public IRelationCloneCallback getRelationCloneCallback() {
    return _relationCloneCallback;
  }

  public void setRelationCloneCallback(IRelationCloneCallback relationCloneCallback) {
    _relationCloneCallback = relationCloneCallback;
  }

  public void setProxyRelationCallback(IProxyRelationCallback proxyRelationCallback) {
    _proxyRelationCallback = proxyRelationCallback;
  }

  /** Whether external relations with the given role name are left out of the clone. */
  public boolean ignoreExternalRelation(String roleName) {
    return _ignoredExternalRelations.contains(roleName);
  }
}
