package aquintos.deltamodel.io;

import java.io.IOException;
import java.util.Collection;

import aquintos.deltamodel.ObjectData;
import aquintos.deltamodel.data.IBinaryModelWrapper;

/**
 * Stand-in for the host's writer of a binary delta into a binary model wrapper. The binary delta
 * has sections: model info, data format version, key table (class, attribute and relation names),
 * objects (removed, read-only, changed UUIDs, added and changed objects with their attributes,
 * objects without read access), relations, variants, context mappings, UUID/XMI ID pairs,
 * implicit check-ins and check-out hints. The sections may be written in any order; the wrapper
 * holds the binary delta once {@link #finish()} has run.
 */
public interface IBinaryWriter {

  /** Marker of an added object in the objects section. */
  int ADDED_OBJECT = -7;

  /** Marker of a changed object in the objects section. */
  int CHANGED_OBJECT = -8;

  IBinaryModelWrapper getBinaryModelWrapper();

  /**
   * @param fullModel whether the binary delta holds a whole model rather than changes
   */
  void writeModelInfo(String metaModelName, String metaModelVersion, String dbModelUUID,
      boolean fullModel, long nextFreeNumericID) throws IOException;

  void writeDataFormatVersionInfo(int majorVersion, int minorVersion) throws IOException;

  /**
   * @param allRemainingReusesHaveReadAccess whether the user may read every remaining reuse of a
   *        removed container root
   * @param removeContainer whether the object's reusable container goes with it
   */
  void writeRemovedObjectsByteArray(ObjectData objectData,
      boolean allRemainingReusesHaveReadAccess, boolean removeContainer) throws IOException;

  void writeReadOnlyObjectsByteArray(Collection<String> uuids) throws IOException;

  void fillChangedUUIDPair(String oldUUID, String newUUID, boolean checkedOut) throws IOException;

  /**
   * Starts the record of an object; the attributes written next belong to it.
   *
   * @param segmentType {@link #ADDED_OBJECT} or {@link #CHANGED_OBJECT}
   */
  void fillObjectInfo(String className, String xmiid, String uuid, int segmentType,
      int objectStatusFlags) throws IOException;

  /**
   * Adds an attribute value to the object of the last {@link #fillObjectInfo}.
   *
   * @param locale the language tag of a localized value, or null
   */
  void writeAttribute(String attributeName, String value, String locale, boolean svnRelevant)
      throws IOException;

  /** Adds an attribute value to the object written earlier with the given XMI ID. */
  void fillAttributeForExistingObject(String xmiid, String attributeName, String value)
      throws IOException;

  void writeNoReadAccessObjectsByteArray(Collection<UUIDInvisibleToParentUUID> objects)
      throws IOException;

  /**
   * @param targetRevisionId the revision of the target, -1 if unknown
   * @param noReadAccess whether the user may not read the target
   */
  void writeRelationByteArray(String sourceXmiid, String targetXmiid, String targetUuid,
      long targetRevisionId, String relationName, boolean noReadAccess) throws IOException;

  /** Writes the key table of the class, attribute and relation names. */
  void writeKey2StringByteArray() throws IOException;

  void writeVariantsByteArray(String branchUUID, String branchName) throws IOException;

  void writeContextMappingsByteArray(String originalContextUUID, String replacementContextUUID)
      throws IOException;

  /**
   * @param visible pairs of objects the user may read
   * @param invisible pairs of objects the user may not read
   */
  void writeUuidToXmiidPairByteArray(Collection<UUIDToXMIID> visible,
      Collection<UUIDToXMIID> invisible) throws IOException;

  void writeImplicitCheckedInByteArray(Collection<String> uuids) throws IOException;

  void writeCheckoutHintsByteArray(Collection<String> uuids) throws IOException;

  /** Ends writing: stores the binary delta in the wrapper. */
  void finish() throws IOException;
}
