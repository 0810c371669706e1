package aquintos.deltamodel.io;

import java.io.IOException;
import java.util.Collection;

/**
 * Stand-in for the host's reader of a binary delta (see {@link IBinaryWriter} for its sections).
 * Each section has its own position. Record markers: objects section -6 removed, -7 added, -8
 * changed object, -9 changed UUID, -19 read-only, -20 no read access, -1 end; relations section
 * -2 a relation of a new source, a key (0 or more) a further relation of the same source, -1 end;
 * -10 variant, -21 context mapping, -23 implicit check-in, -24/-25 visible/invisible UUID and XMI
 * ID pairs, -26 check-out hint, -1 end of those sections. A section read to its end starts over
 * with the next read.
 */
public interface IBinaryReader extends AutoCloseable {

  /** Reads the model info section. */
  void readModelInfo() throws IOException;

  /** Reads the key table of class, attribute and relation names. */
  void readStringsByteArray() throws IOException;

  /**
   * @return the marker of the first record of the objects section
   */
  int readNextType() throws IOException;

  /**
   * @return the marker of the next record of the objects section (what is left of the current
   *         record is skipped)
   */
  int getNextMarker() throws IOException;

  /** Reads the object record (-7, -8) at hand, up to its attributes. */
  void readObjectInfo() throws IOException;

  /** Skips the rest of the object record at hand. */
  void navigateToNextObject() throws IOException;

  boolean areAttributesFollowed();

  /**
   * @return whether a further attribute of the object at hand was read
   */
  boolean readNextAttribute() throws IOException;

  /** Reads the removed object record (-6) at hand. */
  void readRemovedMetaData() throws IOException;

  /** Reads the read-only record (-19) at hand. */
  void readReadOnlyMetaData() throws IOException;

  /** Reads the no-read-access record (-20) at hand. */
  void readNoReadAccessMetaData() throws IOException;

  /** Reads the changed UUID record (-9) at hand. */
  void readChangedUUID() throws IOException;

  /** UUID of the object record at hand. */
  String getUuid();

  /** XMI ID of the object record at hand. */
  String getObjectName();

  /** Qualified class name of the object record at hand. */
  String getObjectClass();

  int getObjectStatusFlags();

  String getAttName();

  String getAttValue();

  /** Language tag of the attribute value, null if it is not localized. */
  String getAttLocale();

  boolean isAttSvnRelevant();

  boolean getAllRemainingReusesHaveReadAccess();

  /** The parent UUID of the no-read-access record at hand. */
  String getParentVersionId();

  String getOldUUID();

  String getNewUUID();

  boolean isCheckedOut();

  /**
   * @return -2, a key (0 or more) or -1, see above
   */
  int readNextRelationBegin() throws IOException;

  /** Reads a relation after the begin code -2. */
  void readNextRelation() throws IOException;

  /** Reads a further relation of the same source after the begin code (the relation name key). */
  void readNextRelationContinue(int code) throws IOException;

  /** XMI ID of the source of the relation at hand. */
  String getSourceObject();

  /** XMI ID of the target of the relation at hand. */
  String getRelationObject();

  String getRelationName();

  String getRelationTargetObjectUUID();

  long getRelationTargetRevisionId();

  boolean getRelationTargetNoReadAccess();

  /** @return -10 if a further variant was read, -1 at the end */
  int readNextVariant() throws IOException;

  String getVariantUUID();

  String getVariantName();

  /** @return -21 if a further context mapping was read, -1 at the end */
  int readNextContextMapping() throws IOException;

  String getOriginalContextUUID();

  String getReplacementContextUUID();

  /** @return -23 if a further implicit check-in follows, -1 at the end */
  int readImplicitCheckinBegin() throws IOException;

  String readNextImplicitCheckin() throws IOException;

  /** @return -26 if a further check-out hint follows, -1 at the end */
  int readCheckoutHintsBegin() throws IOException;

  String readNextCheckoutHints() throws IOException;

  /** @return -24 for the visible pairs, then -25 for the invisible ones, then -1 */
  int readNextUuidToXmiIdPair() throws IOException;

  Collection<UUIDToXMIID> getUuidToXmiidPairList();

  /** Ends reading. */
  void finish() throws IOException;

  /** Same as {@link #finish()}. */
  @Override
  void close() throws IOException;
}
