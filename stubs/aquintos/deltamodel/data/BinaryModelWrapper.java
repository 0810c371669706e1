/*
 * Holds a binary delta as one byte array in memory: the writer only collects objects, attributes,
 * relations and other records in lists and a key table, and serializes them into numbered sections
 * when finish is called, which also sets the content, the empty flag and ends further writing. The
 * reader splits that content back into sections by id and keeps a separate stream position for
 * each, so objects, relations, variants and the other record kinds can be read in any order. A
 * section restarts from its beginning once its end marker or its end of data is reached.
 */
package aquintos.deltamodel.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import aquintos.deltamodel.ObjectData;
import aquintos.deltamodel.io.IBinaryReader;
import aquintos.deltamodel.io.IBinaryWriter;
import aquintos.deltamodel.io.UUIDInvisibleToParentUUID;
import aquintos.deltamodel.io.UUIDToXMIID;

/**
 * Stand-in for the host's in-memory binary delta: holds the bytes a writer from
 * {@link #createWriter()} produced, and reads them with readers from {@link #createReader()}.
 *
 * <p>Layout (big-endian, as {@link DataOutputStream} writes): int magic, int major and minor data
 * format version, int section count, then per section int id, int length and the bytes. A string
 * is an int byte length (-1 for null) and its UTF-8 bytes; a key is an int index into the key
 * table of class, attribute and relation names. Sections:
 * <ul>
 * <li>model info: meta-model name and version, DB model UUID, boolean full model, long next free
 * id;</li>
 * <li>data format version: int major, int minor;</li>
 * <li>keys: int count, the strings;</li>
 * <li>objects: records of int marker, int length, payload, ended by marker -1; payloads: removed
 * (-6) UUID, XMI ID, all remaining reuses readable, remove container, access check disabled;
 * read-only (-19) UUID; changed UUID (-9) old, new, checked out; object (-7 added, -8 changed)
 * class key, XMI ID, UUID, int status flags, int attribute count, per attribute name key, value,
 * locale, boolean SVN relevant; no read access (-20) UUID, parent UUID;</li>
 * <li>relations: per relation -2, source XMI ID and name key (or, for a further relation of the
 * same source, just the name key), then target XMI ID, target UUID, long target revision, boolean
 * no read access; ended by -1;</li>
 * <li>variants (-10 UUID, name), context mappings (-21 original, replacement), implicit check-ins
 * (-23 UUID), check-out hints (-26 UUID): records ended by -1;</li>
 * <li>UUID/XMI ID pairs: -24 count, pairs (visible), -25 count, pairs (invisible), -1.</li>
 * </ul>
 */
public class BinaryModelWrapper implements IBinaryModelWrapper {

  /** The major version of the data format written here. */
  public static final int MAJOR_VERSION = 1;

  /** The minor version of the data format written here. */
  public static final int MINOR_VERSION = 0;

  private static final int MAGIC = 0x42444C54;

  private static final int SECTION_MODEL_INFO = 1;

  private static final int SECTION_FORMAT_VERSION = 2;

  private static final int SECTION_KEYS = 3;

  private static final int SECTION_OBJECTS = 4;

  private static final int SECTION_RELATIONS = 5;

  private static final int SECTION_VARIANTS = 6;

  private static final int SECTION_CONTEXT_MAPPINGS = 7;

  private static final int SECTION_UUID_TO_XMIID = 8;

  private static final int SECTION_IMPLICIT_CHECKINS = 9;

  private static final int SECTION_CHECKOUT_HINTS = 10;

  private static final int END = -1;

  private static final int NEW_SOURCE_RELATION = -2;

  private static final int REMOVED_OBJECT = -6;

  private static final int CHANGED_UUID = -9;

  private static final int VARIANT = -10;

  private static final int READ_ONLY_OBJECT = -19;

  private static final int NO_READ_ACCESS_OBJECT = -20;

  private static final int CONTEXT_MAPPING = -21;

  private static final int IMPLICIT_CHECKIN = -23;

  private static final int VISIBLE_PAIRS = -24;

  private static final int INVISIBLE_PAIRS = -25;

  private static final int CHECKOUT_HINT = -26;

  private byte[] _content;

  private boolean _empty = true;

  private long _nextFreeArtifactId;

  @Override
  public IBinaryReader createReader() throws IOException {
    return new Reader(_content);
  }

  @Override
  public IBinaryWriter createWriter() {
    return new Writer();
  }

  /**
   * @return true until a writer has stored a binary delta with at least one record besides model
   *         info, format version and key table
   */
  @Override
  public boolean isEmpty() {
    return _empty;
  }

  @Override
  public long getNextFreeArtifactId() {
    return _nextFreeArtifactId;
  }

  @Override
  public void setNextFreeArtifactId(long nextFreeArtifactId) {
    _nextFreeArtifactId = nextFreeArtifactId;
  }

  @Override
  public int getMajorVersion() {
    return MAJOR_VERSION;
  }

  @Override
  public int getMinorVersion() {
    return MINOR_VERSION;
  }

  private static void writeString(DataOutputStream out, String value) throws IOException {
    if (value == null) {
      out.writeInt(-1);
    } else {
      byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
      out.writeInt(bytes.length);
      out.write(bytes);
    }
  }

  private static String readString(DataInputStream in) throws IOException {
    int length = in.readInt();
    if (length < 0) {
      return null;
    }
    byte[] bytes = new byte[length];
    in.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /** An attribute value of an object record. */
  private static final class Attribute {

    final String _name;

    final String _value;

    final String _locale;

    final boolean _svnRelevant;

    Attribute(String name, String value, String locale, boolean svnRelevant) {
      _name = name;
      _value = value;
      _locale = locale;
      _svnRelevant = svnRelevant;
    }
  }

  /** A record of the objects section: an object with its attributes, or a finished payload. */
  private static final class ObjectRecord {

    final int _marker;

    final byte[] _payload;

    final String _className;

    final String _xmiid;

    final String _uuid;

    final int _flags;

    final List<Attribute> _attributes = new ArrayList<>();

    ObjectRecord(int marker, byte[] payload) {
      this(marker, payload, null, null, null, 0);
    }

    ObjectRecord(int marker, byte[] payload, String className, String xmiid, String uuid,
        int flags) {
      _marker = marker;
      _payload = payload;
      _className = className;
      _xmiid = xmiid;
      _uuid = uuid;
      _flags = flags;
    }
  }

  /** A relation of the relations section. */
  private static final class Relation {

    final String _source;

    final String _target;

    final String _targetUuid;

    final long _targetRevision;

    final String _name;

    final boolean _noReadAccess;

    Relation(String source, String target, String targetUuid, long targetRevision, String name,
        boolean noReadAccess) {
      _source = source;
      _target = target;
      _targetUuid = targetUuid;
      _targetRevision = targetRevision;
      _name = name;
      _noReadAccess = noReadAccess;
    }
  }

  /** Collects what is written and stores the binary delta in the wrapper on finish. */
  private final class Writer implements IBinaryWriter {

    private final Map<String, Integer> _keys = new LinkedHashMap<>();

    private byte[] _modelInfo;

    private int _majorVersion = MAJOR_VERSION;

    private int _minorVersion = MINOR_VERSION;

    private final List<ObjectRecord> _objects = new ArrayList<>();

    private final Map<String, ObjectRecord> _objectsByXmiid = new HashMap<>();

    private ObjectRecord _currentObject;

    private final List<Relation> _relations = new ArrayList<>();

    private final List<String[]> _variants = new ArrayList<>();

    private final List<String[]> _contextMappings = new ArrayList<>();

    private final List<UUIDToXMIID> _visiblePairs = new ArrayList<>();

    private final List<UUIDToXMIID> _invisiblePairs = new ArrayList<>();

    private final List<String> _implicitCheckins = new ArrayList<>();

    private final List<String> _checkoutHints = new ArrayList<>();

    private boolean _finished;

    @Override
    public IBinaryModelWrapper getBinaryModelWrapper() {
      return BinaryModelWrapper.this;
    }

    private int key(String name) {
      return _keys.computeIfAbsent(name, k -> _keys.size());
    }

    private void checkOpen() throws IOException {
      if (_finished) {
        throw new IOException("Binary delta writer already finished");
      }
    }

    private byte[] payload(PayloadWriter writer) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (DataOutputStream out = new DataOutputStream(bytes)) {
        writer.write(out);
      }
      return bytes.toByteArray();
    }

    @Override
    public void writeModelInfo(String metaModelName, String metaModelVersion, String dbModelUUID,
        boolean fullModel, long nextFreeNumericID) throws IOException {
      checkOpen();
      _modelInfo = payload(out -> {
        writeString(out, metaModelName);
        writeString(out, metaModelVersion);
        writeString(out, dbModelUUID);
        out.writeBoolean(fullModel);
        out.writeLong(nextFreeNumericID);
      });
    }

    @Override
    public void writeDataFormatVersionInfo(int majorVersion, int minorVersion) throws IOException {
      checkOpen();
      _majorVersion = majorVersion;
      _minorVersion = minorVersion;
    }

    @Override
    public void writeRemovedObjectsByteArray(ObjectData objectData,
        boolean allRemainingReusesHaveReadAccess, boolean removeContainer) throws IOException {
      checkOpen();
      _currentObject = null;
      _objects.add(new ObjectRecord(REMOVED_OBJECT, payload(out -> {
        writeString(out, objectData.getUuid());
        writeString(out, objectData.getXmiid());
        out.writeBoolean(allRemainingReusesHaveReadAccess);
        out.writeBoolean(removeContainer);
        out.writeBoolean(objectData.isDisabledCheckAccess());
      })));
    }

    @Override
    public void writeReadOnlyObjectsByteArray(Collection<String> uuids) throws IOException {
      checkOpen();
      _currentObject = null;
      for (String uuid : uuids) {
        _objects.add(new ObjectRecord(READ_ONLY_OBJECT, payload(out -> writeString(out, uuid))));
      }
    }

    @Override
    public void fillChangedUUIDPair(String oldUUID, String newUUID, boolean checkedOut)
        throws IOException {
      checkOpen();
      _currentObject = null;
      _objects.add(new ObjectRecord(CHANGED_UUID, payload(out -> {
        writeString(out, oldUUID);
        writeString(out, newUUID);
        out.writeBoolean(checkedOut);
      })));
    }

    @Override
    public void fillObjectInfo(String className, String xmiid, String uuid, int segmentType,
        int objectStatusFlags) throws IOException {
      checkOpen();
      if (segmentType != ADDED_OBJECT && segmentType != CHANGED_OBJECT) {
        throw new IllegalArgumentException("Not an object segment type: " + segmentType);
      }
      key(className);
      _currentObject =
          new ObjectRecord(segmentType, null, className, xmiid, uuid, objectStatusFlags);
      _objects.add(_currentObject);
      _objectsByXmiid.put(xmiid, _currentObject);
    }

    @Override
    public void writeAttribute(String attributeName, String value, String locale,
        boolean svnRelevant) throws IOException {
      checkOpen();
      if (_currentObject == null) {
        throw new IllegalStateException("No object record to add the attribute to");
      }
      key(attributeName);
      _currentObject._attributes.add(new Attribute(attributeName, value, locale, svnRelevant));
    }

    @Override
    public void fillAttributeForExistingObject(String xmiid, String attributeName, String value)
        throws IOException {
      checkOpen();
      ObjectRecord object = _objectsByXmiid.get(xmiid);
      if (object == null) {
        throw new IllegalStateException("No object record with XMI ID " + xmiid);
      }
      key(attributeName);
      object._attributes.add(new Attribute(attributeName, value, null, false));
    }

    @Override
    public void writeNoReadAccessObjectsByteArray(Collection<UUIDInvisibleToParentUUID> objects)
        throws IOException {
      checkOpen();
      _currentObject = null;
      for (UUIDInvisibleToParentUUID object : objects) {
        _objects.add(new ObjectRecord(NO_READ_ACCESS_OBJECT, payload(out -> {
          writeString(out, object.getUUIDInvisible());
          writeString(out, object.getParentUUID());
        })));
      }
    }

    @Override
    public void writeRelationByteArray(String sourceXmiid, String targetXmiid, String targetUuid,
        long targetRevisionId, String relationName, boolean noReadAccess) throws IOException {
      checkOpen();
      key(relationName);
      _relations.add(new Relation(sourceXmiid, targetXmiid, targetUuid, targetRevisionId,
          relationName, noReadAccess));
    }

    /** The key table holds every name written, so it is serialized with the rest on finish. */
    @Override
    public void writeKey2StringByteArray() throws IOException {
      checkOpen();
    }

    @Override
    public void writeVariantsByteArray(String branchUUID, String branchName) throws IOException {
      checkOpen();
      _variants.add(new String[] {branchUUID, branchName});
    }

    @Override
    public void writeContextMappingsByteArray(String originalContextUUID,
        String replacementContextUUID) throws IOException {
      checkOpen();
      _contextMappings.add(new String[] {originalContextUUID, replacementContextUUID});
    }

    @Override
    public void writeUuidToXmiidPairByteArray(Collection<UUIDToXMIID> visible,
        Collection<UUIDToXMIID> invisible) throws IOException {
      checkOpen();
      _visiblePairs.addAll(visible);
      _invisiblePairs.addAll(invisible);
    }

    @Override
    public void writeImplicitCheckedInByteArray(Collection<String> uuids) throws IOException {
      checkOpen();
      _implicitCheckins.addAll(uuids);
    }

    @Override
    public void writeCheckoutHintsByteArray(Collection<String> uuids) throws IOException {
      checkOpen();
      _checkoutHints.addAll(uuids);
    }

    @Override
    public void finish() throws IOException {
      if (_finished) {
        return;
      }
      _finished = true;
      Map<Integer, byte[]> sections = new LinkedHashMap<>();
      if (_modelInfo != null) {
        sections.put(SECTION_MODEL_INFO, _modelInfo);
      }
      sections.put(SECTION_FORMAT_VERSION, payload(out -> {
        out.writeInt(_majorVersion);
        out.writeInt(_minorVersion);
      }));
      sections.put(SECTION_KEYS, payload(out -> {
        out.writeInt(_keys.size());
        for (String name : _keys.keySet()) {
          writeString(out, name);
        }
      }));
      sections.put(SECTION_OBJECTS, payload(this::writeObjects));
      sections.put(SECTION_RELATIONS, payload(this::writeRelations));
      sections.put(SECTION_VARIANTS, payload(out -> writePairs(out, VARIANT, _variants)));
      sections.put(SECTION_CONTEXT_MAPPINGS,
          payload(out -> writePairs(out, CONTEXT_MAPPING, _contextMappings)));
      sections.put(SECTION_UUID_TO_XMIID, payload(out -> {
        writeUuidPairs(out, VISIBLE_PAIRS, _visiblePairs);
        writeUuidPairs(out, INVISIBLE_PAIRS, _invisiblePairs);
        out.writeInt(END);
      }));
      sections.put(SECTION_IMPLICIT_CHECKINS,
          payload(out -> writeUuids(out, IMPLICIT_CHECKIN, _implicitCheckins)));
      sections.put(SECTION_CHECKOUT_HINTS,
          payload(out -> writeUuids(out, CHECKOUT_HINT, _checkoutHints)));

      byte[] content = payload(out -> {
        out.writeInt(MAGIC);
        out.writeInt(_majorVersion);
        out.writeInt(_minorVersion);
        out.writeInt(sections.size());
        for (Map.Entry<Integer, byte[]> section : sections.entrySet()) {
          out.writeInt(section.getKey());
          out.writeInt(section.getValue().length);
          out.write(section.getValue());
        }
      });
      _content = content;
      _empty = _objects.isEmpty() && _relations.isEmpty() && _variants.isEmpty()
          && _contextMappings.isEmpty() && _visiblePairs.isEmpty() && _invisiblePairs.isEmpty()
          && _implicitCheckins.isEmpty() && _checkoutHints.isEmpty();
    }

    private void writeObjects(DataOutputStream out) throws IOException {
      for (ObjectRecord object : _objects) {
        byte[] payload = object._payload != null ? object._payload : payload(o -> {
          o.writeInt(_keys.get(object._className));
          writeString(o, object._xmiid);
          writeString(o, object._uuid);
          o.writeInt(object._flags);
          o.writeInt(object._attributes.size());
          for (Attribute attribute : object._attributes) {
            o.writeInt(_keys.get(attribute._name));
            writeString(o, attribute._value);
            writeString(o, attribute._locale);
            o.writeBoolean(attribute._svnRelevant);
          }
        });
        out.writeInt(object._marker);
        out.writeInt(payload.length);
        out.write(payload);
      }
      out.writeInt(END);
      out.writeInt(0);
    }

    private void writeRelations(DataOutputStream out) throws IOException {
      String previousSource = null;
      boolean first = true;
      for (Relation relation : _relations) {
        if (first || !Objects.equals(previousSource, relation._source)) {
          out.writeInt(NEW_SOURCE_RELATION);
          writeString(out, relation._source);
        }
        out.writeInt(_keys.get(relation._name));
        writeString(out, relation._target);
        writeString(out, relation._targetUuid);
        out.writeLong(relation._targetRevision);
        out.writeBoolean(relation._noReadAccess);
        previousSource = relation._source;
        first = false;
      }
      out.writeInt(END);
    }

    private void writePairs(DataOutputStream out, int marker, List<String[]> pairs)
        throws IOException {
      for (String[] pair : pairs) {
        out.writeInt(marker);
        writeString(out, pair[0]);
        writeString(out, pair[1]);
      }
      out.writeInt(END);
    }

    private void writeUuids(DataOutputStream out, int marker, List<String> uuids)
        throws IOException {
      for (String uuid : uuids) {
        out.writeInt(marker);
        writeString(out, uuid);
      }
      out.writeInt(END);
    }

    private void writeUuidPairs(DataOutputStream out, int marker, List<UUIDToXMIID> pairs)
        throws IOException {
      out.writeInt(marker);
      out.writeInt(pairs.size());
      for (UUIDToXMIID pair : pairs) {
        writeString(out, pair.getUuid());
        writeString(out, pair.getXmiid());
      }
    }
  }

  /** Writes a payload. */
  @FunctionalInterface
  private interface PayloadWriter {

    void write(DataOutputStream out) throws IOException;
  }

  /** Reads the sections of the binary delta, each from its own position. */
  private static final class Reader implements IBinaryReader {

    private final Map<Integer, byte[]> _sections = new HashMap<>();

    private final Map<Integer, DataInputStream> _positions = new HashMap<>();

    private List<String> _keys;

    private DataInputStream _record;

    private int _attributesRemaining;

    private String _uuid;

    private String _objectName;

    private String _objectClass;

    private int _objectStatusFlags;

    private String _attName;

    private String _attValue;

    private String _attLocale;

    private boolean _attSvnRelevant;

    private boolean _allRemainingReusesHaveReadAccess;

    private String _parentVersionId;

    private String _oldUUID;

    private String _newUUID;

    private boolean _checkedOut;

    private String _sourceObject;

    private String _relationObject;

    private String _relationName;

    private String _relationTargetObjectUUID;

    private long _relationTargetRevisionId;

    private boolean _relationTargetNoReadAccess;

    private String _variantUUID;

    private String _variantName;

    private String _originalContextUUID;

    private String _replacementContextUUID;

    private String _pendingImplicitCheckin;

    private String _pendingCheckoutHint;

    private List<UUIDToXMIID> _uuidToXmiidPairs = Collections.emptyList();

    private boolean _finished;

    Reader(byte[] content) throws IOException {
      if (content == null) {
        return;
      }
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
      if (in.readInt() != MAGIC) {
        throw new IOException("Not a binary delta");
      }
      in.readInt();
      in.readInt();
      int count = in.readInt();
      for (int i = 0; i < count; i++) {
        int id = in.readInt();
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        _sections.put(id, bytes);
      }
    }

    /** The stream of a section at its current position, null if it is missing. */
    private DataInputStream section(int id) throws IOException {
      if (_finished) {
        throw new IOException("Binary delta reader already finished");
      }
      DataInputStream in = _positions.get(id);
      if (in == null && _sections.containsKey(id)) {
        in = new DataInputStream(new ByteArrayInputStream(_sections.get(id)));
        _positions.put(id, in);
      }
      return in;
    }

    /** Reads the next int of a section; at its end (or -1) the section starts over. */
    private int nextCode(int id) throws IOException {
      DataInputStream in = section(id);
      if (in == null || in.available() < Integer.BYTES) {
        _positions.remove(id);
        return END;
      }
      int code = in.readInt();
      if (code == END) {
        _positions.remove(id);
      }
      return code;
    }

    private String key(int index) throws IOException {
      if (_keys == null) {
        readStringsByteArray();
      }
      if (index < 0 || index >= _keys.size()) {
        throw new IOException("Unknown key " + index);
      }
      return _keys.get(index);
    }

    private DataInputStream record() throws IOException {
      if (_record == null) {
        throw new IOException("No record at hand");
      }
      return _record;
    }

    @Override
    public void readModelInfo() throws IOException {
      DataInputStream in = section(SECTION_MODEL_INFO);
      if (in != null) {
        readString(in);
        readString(in);
        readString(in);
        in.readBoolean();
        in.readLong();
        _positions.remove(SECTION_MODEL_INFO);
      }
    }

    @Override
    public void readStringsByteArray() throws IOException {
      List<String> keys = new ArrayList<>();
      DataInputStream in = section(SECTION_KEYS);
      if (in != null) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
          keys.add(readString(in));
        }
        _positions.remove(SECTION_KEYS);
      }
      _keys = keys;
    }

    @Override
    public int readNextType() throws IOException {
      _positions.remove(SECTION_OBJECTS);
      return getNextMarker();
    }

    @Override
    public int getNextMarker() throws IOException {
      _record = null;
      _attributesRemaining = 0;
      DataInputStream in = section(SECTION_OBJECTS);
      if (in == null || in.available() < 2 * Integer.BYTES) {
        return END;
      }
      int marker = in.readInt();
      byte[] payload = new byte[in.readInt()];
      in.readFully(payload);
      _record = new DataInputStream(new ByteArrayInputStream(payload));
      return marker;
    }

    @Override
    public void readObjectInfo() throws IOException {
      DataInputStream in = record();
      _objectClass = key(in.readInt());
      _objectName = readString(in);
      _uuid = readString(in);
      _objectStatusFlags = in.readInt();
      _attributesRemaining = in.readInt();
    }

    @Override
    public void navigateToNextObject() {
      _attributesRemaining = 0;
    }

    @Override
    public boolean areAttributesFollowed() {
      return _attributesRemaining > 0;
    }

    @Override
    public boolean readNextAttribute() throws IOException {
      if (_attributesRemaining <= 0) {
        return false;
      }
      DataInputStream in = record();
      _attName = key(in.readInt());
      _attValue = readString(in);
      _attLocale = readString(in);
      _attSvnRelevant = in.readBoolean();
      _attributesRemaining--;
      return true;
    }

    @Override
    public void readRemovedMetaData() throws IOException {
      DataInputStream in = record();
      _uuid = readString(in);
      _objectName = readString(in);
      _allRemainingReusesHaveReadAccess = in.readBoolean();
      in.readBoolean();
      in.readBoolean();
    }

    @Override
    public void readReadOnlyMetaData() throws IOException {
      _uuid = readString(record());
    }

    @Override
    public void readNoReadAccessMetaData() throws IOException {
      DataInputStream in = record();
      _uuid = readString(in);
      _parentVersionId = readString(in);
    }

    @Override
    public void readChangedUUID() throws IOException {
      DataInputStream in = record();
      _oldUUID = readString(in);
      _newUUID = readString(in);
      _checkedOut = in.readBoolean();
    }

    @Override
    public String getUuid() {
      return _uuid;
    }

    @Override
    public String getObjectName() {
      return _objectName;
    }

    @Override
    public String getObjectClass() {
      return _objectClass;
    }

    @Override
    public int getObjectStatusFlags() {
      return _objectStatusFlags;
    }

    @Override
    public String getAttName() {
      return _attName;
    }

    @Override
    public String getAttValue() {
      return _attValue;
    }

    @Override
    public String getAttLocale() {
      return _attLocale;
    }

    @Override
    public boolean isAttSvnRelevant() {
      return _attSvnRelevant;
    }

    @Override
    public boolean getAllRemainingReusesHaveReadAccess() {
      return _allRemainingReusesHaveReadAccess;
    }

    @Override
    public String getParentVersionId() {
      return _parentVersionId;
    }

    @Override
    public String getOldUUID() {
      return _oldUUID;
    }

    @Override
    public String getNewUUID() {
      return _newUUID;
    }

    @Override
    public boolean isCheckedOut() {
      return _checkedOut;
    }

    @Override
    public int readNextRelationBegin() throws IOException {
      return nextCode(SECTION_RELATIONS);
    }

    @Override
    public void readNextRelation() throws IOException {
      DataInputStream in = section(SECTION_RELATIONS);
      if (in == null) {
        throw new EOFException("No relations");
      }
      _sourceObject = readString(in);
      readRelationRest(in, in.readInt());
    }

    @Override
    public void readNextRelationContinue(int code) throws IOException {
      DataInputStream in = section(SECTION_RELATIONS);
      if (in == null) {
        throw new EOFException("No relations");
      }
      readRelationRest(in, code);
    }

    private void readRelationRest(DataInputStream in, int nameKey) throws IOException {
      _relationName = key(nameKey);
      _relationObject = readString(in);
      _relationTargetObjectUUID = readString(in);
      _relationTargetRevisionId = in.readLong();
      _relationTargetNoReadAccess = in.readBoolean();
    }

    @Override
    public String getSourceObject() {
      return _sourceObject;
    }

    @Override
    public String getRelationObject() {
      return _relationObject;
    }

    @Override
    public String getRelationName() {
      return _relationName;
    }

    @Override
    public String getRelationTargetObjectUUID() {
      return _relationTargetObjectUUID;
    }

    @Override
    public long getRelationTargetRevisionId() {
      return _relationTargetRevisionId;
    }

    @Override
    public boolean getRelationTargetNoReadAccess() {
      return _relationTargetNoReadAccess;
    }

    @Override
    public int readNextVariant() throws IOException {
      int code = nextCode(SECTION_VARIANTS);
      if (code == VARIANT) {
        DataInputStream in = section(SECTION_VARIANTS);
        _variantUUID = readString(in);
        _variantName = readString(in);
      }
      return code;
    }

    @Override
    public String getVariantUUID() {
      return _variantUUID;
    }

    @Override
    public String getVariantName() {
      return _variantName;
    }

    @Override
    public int readNextContextMapping() throws IOException {
      int code = nextCode(SECTION_CONTEXT_MAPPINGS);
      if (code == CONTEXT_MAPPING) {
        DataInputStream in = section(SECTION_CONTEXT_MAPPINGS);
        _originalContextUUID = readString(in);
        _replacementContextUUID = readString(in);
      }
      return code;
    }

    @Override
    public String getOriginalContextUUID() {
      return _originalContextUUID;
    }

    @Override
    public String getReplacementContextUUID() {
      return _replacementContextUUID;
    }

    @Override
    public int readImplicitCheckinBegin() throws IOException {
      int code = nextCode(SECTION_IMPLICIT_CHECKINS);
      _pendingImplicitCheckin =
          code == IMPLICIT_CHECKIN ? readString(section(SECTION_IMPLICIT_CHECKINS)) : null;
      return code;
    }

    @Override
    public String readNextImplicitCheckin() throws IOException {
      if (_pendingImplicitCheckin == null && readImplicitCheckinBegin() != IMPLICIT_CHECKIN) {
        throw new EOFException("No further implicit check-in");
      }
      String uuid = _pendingImplicitCheckin;
      _pendingImplicitCheckin = null;
      return uuid;
    }

    @Override
    public int readCheckoutHintsBegin() throws IOException {
      int code = nextCode(SECTION_CHECKOUT_HINTS);
      _pendingCheckoutHint =
          code == CHECKOUT_HINT ? readString(section(SECTION_CHECKOUT_HINTS)) : null;
      return code;
    }

    @Override
    public String readNextCheckoutHints() throws IOException {
      if (_pendingCheckoutHint == null && readCheckoutHintsBegin() != CHECKOUT_HINT) {
        throw new EOFException("No further check-out hint");
      }
      String uuid = _pendingCheckoutHint;
      _pendingCheckoutHint = null;
      return uuid;
    }

    @Override
    public int readNextUuidToXmiIdPair() throws IOException {
      int code = nextCode(SECTION_UUID_TO_XMIID);
      if (code == VISIBLE_PAIRS || code == INVISIBLE_PAIRS) {
        DataInputStream in = section(SECTION_UUID_TO_XMIID);
        int count = in.readInt();
        List<UUIDToXMIID> pairs = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
          pairs.add(new UUIDToXMIID(readString(in), readString(in)));
        }
        _uuidToXmiidPairs = pairs;
      } else {
        _uuidToXmiidPairs = Collections.emptyList();
      }
      return code;
    }

    @Override
    public Collection<UUIDToXMIID> getUuidToXmiidPairList() {
      return _uuidToXmiidPairs;
    }

    @Override
    public void finish() {
      _finished = true;
      _positions.clear();
      _record = null;
    }

    @Override
    public void close() {
      finish();
    }
  }
}
