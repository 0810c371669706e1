package ru.novosoft.mdf.ext.event;

import java.util.EventObject;

import javax.jmi.model.AttributeKind;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Stand-in for the host's event of a changed model object. The source is the changed object; the
 * type code says what happened (a set property, an added or removed item, a creation). Here it
 * records what the static factories are given, plus the merge, undo and redo markers.
 */
public class MDFFeatureEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  /** Type code of a created element. */
  public static final int ELEMENT_CREATED = 1;

  /** Type code of a removed element. */
  public static final int ELEMENT_REMOVED = 3;

  /** Type code of a set single-valued property. */
  public static final int PROPERTY_SET = 2;

  /** Type code of an item added to a multi-valued feature. */
  public static final int ITEM_ADDED = 5;

  /** Type code of an item removed from a multi-valued feature. */
  public static final int ITEM_REMOVED = 6;

  /** Type code of an item replaced in a multi-valued feature. */
  public static final int ITEM_SET = 7;

  /** Type code of an item added at a position of a multi-valued feature. */
  public static final int ITEM_ADDED_AT = 8;

  /** Type code of an item removed at a position of a multi-valued feature. */
  public static final int ITEM_REMOVED_AT = 10;

  private final int _type;
  private final MDFRelationInfo _relationInfo;
  private final Object _oldValue;
  private final Object _newValue;
  private final int _position;
  private final AttributeKind _attributeKind;
  private boolean _causedByMerging;
  private boolean _causedByUndo;
  private boolean _causedByRedo;

  /**
   * @param source the changed object
   * @param type one of the type codes
   * @param relationInfo the changed relation; null for other events
   * @param oldValue the old value; may be null
   * @param newValue the new value; may be null
   * @param position the position of an added or removed item; -1 if none
   * @param attributeKind the kind of the changed attribute; null for other events
   */
  private MDFFeatureEvent(Object source, int type, MDFRelationInfo relationInfo, Object oldValue, Object newValue,
      int position, AttributeKind attributeKind) {
    super(source);
    _type = type;
    _relationInfo = relationInfo;
    _oldValue = oldValue;
    _newValue = newValue;
    _position = position;
    _attributeKind = attributeKind;
  }

  public static MDFFeatureEvent elementCreated(MDFObject created) {
    return new MDFFeatureEvent(created, ELEMENT_CREATED, null, null, null, -1, null);
  }

  public static MDFFeatureEvent elementRemoved(MDFObject removed) {
    return new MDFFeatureEvent(removed, ELEMENT_REMOVED, null, null, null, -1, null);
  }

  /** The attribute (of the given kind) of the source changed from the old to the new value. */
  public static MDFFeatureEvent attributeSet(MDFObject source, AttributeKind attributeKind, Object oldValue,
      Object newValue) {
    return new MDFFeatureEvent(source, PROPERTY_SET, null, oldValue, newValue, -1, attributeKind);
  }

  /** The item was removed from the position of the multi-valued relation of the source. */
  public static MDFFeatureEvent itemRemovedAt(MDFObject source, MDFRelationInfo relationInfo, Object item,
      int position) {
    return new MDFFeatureEvent(source, ITEM_REMOVED_AT, relationInfo, item, null, position, null);
  }

  /** The single-valued relation of the source now points to the new value. */
  public static MDFFeatureEvent propertySet(MDFObject source, MDFRelationInfo relationInfo, Object oldValue,
      Object newValue) {
    return new MDFFeatureEvent(source, PROPERTY_SET, relationInfo, oldValue, newValue, -1, null);
  }

  /** The item was added to the multi-valued relation of the source. */
  public static MDFFeatureEvent itemAdded(MDFObject source, MDFRelationInfo relationInfo, Object item) {
    return new MDFFeatureEvent(source, ITEM_ADDED, relationInfo, null, item, -1, null);
  }

  /** The item was added at the position of the multi-valued relation of the source. */
  public static MDFFeatureEvent itemAddedAt(MDFObject source, MDFRelationInfo relationInfo, Object item,
      int position) {
    return new MDFFeatureEvent(source, ITEM_ADDED_AT, relationInfo, null, item, position, null);
  }

  /** The type code. */
  public int getType() {
    return _type;
  }

  /** Same as {@link #getType()}. */
  public int getEventType() {
    return getType();
  }

  /** The kind of the changed attribute; null if the event is not about an attribute. */
  public AttributeKind getAttributeKind() {
    return _attributeKind;
  }

  public void setCausedByMerging(boolean causedByMerging) {
    _causedByMerging = causedByMerging;
  }

  public void setCausedByUndo(boolean causedByUndo) {
    _causedByUndo = causedByUndo;
  }

  public void setCausedByRedo(boolean causedByRedo) {
    _causedByRedo = causedByRedo;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[type=" + _type + ", source=" + getSource() + ", relation=" + _relationInfo
        + ", old=" + _oldValue + ", new=" + _newValue + ", position=" + _position + ", merging=" + _causedByMerging
        + ", undo=" + _causedByUndo + ", redo=" + _causedByRedo + "]";
  }
}
