package ru.novosoft.mdf.impl;

import java.util.Collection;

import ru.novosoft.mdf.ext.MDFTag;

/**
 * Stand-in for the host's metadata of a relation end of a model class. "ToTarget" properties
 * describe this end (from the source to the target), "ToSource" ones the opposite end.
 */
public interface MDFRelationInfo extends MDFFeatureInfo {

  /** The metadata of the opposite end. */
  MDFRelationInfo getOppositeRelationInfo();

  /** The role name of the opposite end. */
  String getOppositeRoleName();

  int getLowerBound();

  /** The upper bound, -1 for unbounded. */
  int getUpperBound();

  /** The tags of the association end. */
  Collection<MDFTag> getAssociationEndTags();

  /** The attribute of the target whose value gives its position in this end, or null. */
  MDFAttributeInfo getOrderRelevantAttribute();

  /** The marker attributes that mark this relation. */
  Collection<MDFMarkerAttributeInfo> getMarkerAttributes();

  boolean isToTargetMultiple();

  boolean isToSourceMultiple();

  boolean isToTargetIsComposite();

  boolean isToSourceIsComposite();

  boolean isToTargetIsOrdered();

  boolean isToSourceIsOrdered();

  boolean isToTargetOrderRelevant();

  boolean isToSourceOrderRelevant();

  /** Whether this end is ordered and its order is relevant. */
  boolean isRelationOrderedAndIsOrderRelevant();

  /** Whether the opposite end is ordered and its order is relevant. */
  boolean isOppositeRelationOrderedAndIsOrderRelevant();

  boolean isToTargetIsTypeOf();

  boolean isToSourceIsTypeOf();

  boolean isToTargetComplexType();

  boolean isToSourceComplexType();

  boolean isToTargetHasUpperBound();

  boolean isToSourceHasUpperBound();

  boolean isToTargetIgnoreLockForRemove();

  boolean isToSourceIgnoreLockForRemove();

  boolean isToTargetRequiresSharedLock();

  boolean isToSourceRequiresSharedLock();

  boolean isToTargetIsForceCopyContext();

  /** Whether the relation is a reuse-unit (core or boundary) aggregation. */
  boolean isRUAggregation();

  /** Whether the relation takes part in the structure synchronization. */
  boolean isStructureSyncRelation();

  /** Whether the relation is managed by the server and stays changeable after finalization. */
  boolean isNonFinalizableServerManaged();
}
