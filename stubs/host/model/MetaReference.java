package host.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jmi.model.Reference;
import javax.jmi.model.VisibilityKind;
import javax.jmi.model.VisibilityKindEnum;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFTag;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFMarkerAttributeInfo;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Part of the stand-in host's in-memory repository: a reference of a metaclass (one navigable end
 * of a binary association) and the repository's relation info of it. "ToTarget" answers describe
 * the referenced end (whose type is the target class), "ToSource" answers the opposite end (whose
 * type is the owning class): e.g. the end is composite when the object at it is the containing
 * whole, and an end tagged TYPE_OF points to a type.
 */
public final class MetaReference extends MetaElement implements Reference, MDFRelationInfo {

  private final MetaElement.End _end;

  private MetaReference _opposite;

  private MDFAttributeInfo _orderAttribute;

  private boolean _structureSync;

  MetaReference(MetaClass owner, MetaElement.End end) {
    super(end.getName(), owner);
    _end = end;
  }

  void setOpposite(MetaReference opposite) {
    _opposite = opposite;
  }

  /** The metaclass owning this reference (the source). */
  public MetaClass getOwner() {
    return (MetaClass) getContainer();
  }

  // ---- MOF view

  /** The target metaclass. */
  @Override
  public MetaClass getType() {
    return _end.getType();
  }

  @Override
  public MetaElement.Multiplicity getMultiplicity() {
    return _end.getMultiplicity();
  }

  @Override
  public MetaElement.End getReferencedEnd() {
    return _end;
  }

  @Override
  public VisibilityKind getVisibility() {
    return VisibilityKindEnum.PUBLIC_VIS;
  }

  /** Puts the tags on the referenced end. */
  @Override
  public MetaReference tag(MDFTag... tags) {
    _end.tag(tags);
    return this;
  }

  // ---- relation info

  @Override
  public MetaReference getOppositeRelationInfo() {
    return _opposite;
  }

  @Override
  public String getOppositeRoleName() {
    return _opposite.getName();
  }

  @Override
  public String getQualifiedName() {
    return getOwner().getName() + "." + getName();
  }

  @Override
  public Class<?> getFeatureType() {
    Class<? extends MDFObject> type = getType().getInstanceInterface();
    return type != null ? type : MDFObject.class;
  }

  @Override
  public String getClassTypeName() {
    return getOwner().getName();
  }

  @Override
  public int getLowerBound() {
    return _end.getMultiplicity().getLower();
  }

  @Override
  public int getUpperBound() {
    return _end.getMultiplicity().getUpper();
  }

  @Override
  public Collection<MDFTag> getAssociationEndTags() {
    return _end.getMDFTags();
  }

  /** Makes the attribute of the targets (an int) give a target's position; returns this reference. */
  public MetaReference orderedBy(MetaAttribute targetAttribute) {
    _orderAttribute = targetAttribute.getInfo();
    return this;
  }

  /** The attribute of the targets that gives their position; null unless set with {@link #orderedBy}. */
  @Override
  public MDFAttributeInfo getOrderRelevantAttribute() {
    return _orderAttribute;
  }

  /** The marker attributes of the owning class (own or inherited) that mark this reference. */
  @Override
  public Collection<MDFMarkerAttributeInfo> getMarkerAttributes() {
    List<MDFMarkerAttributeInfo> markers = new ArrayList<>();
    for (MDFAttributeInfo attribute : getOwner().getAllAttributeInfos()) {
      if (attribute instanceof MDFMarkerAttributeInfo
          && ((MDFMarkerAttributeInfo) attribute).getMarkedFeatureInfo() != null
          && getName().equals(((MDFMarkerAttributeInfo) attribute).getMarkedFeatureInfo().getName())) {
        markers.add((MDFMarkerAttributeInfo) attribute);
      }
    }
    return markers;
  }

  @Override
  public boolean isToTargetMultiple() {
    return _end.getMultiplicity().isMultiple();
  }

  @Override
  public boolean isToSourceMultiple() {
    return _opposite._end.getMultiplicity().isMultiple();
  }

  @Override
  public boolean isToTargetIsComposite() {
    return _end.isComposite();
  }

  @Override
  public boolean isToSourceIsComposite() {
    return _opposite._end.isComposite();
  }

  @Override
  public boolean isToTargetIsOrdered() {
    return _end.getMultiplicity().isOrdered();
  }

  @Override
  public boolean isToSourceIsOrdered() {
    return _opposite._end.getMultiplicity().isOrdered();
  }

  @Override
  public boolean isToTargetOrderRelevant() {
    return isToTargetIsOrdered();
  }

  @Override
  public boolean isToSourceOrderRelevant() {
    return isToSourceIsOrdered();
  }

  @Override
  public boolean isRelationOrderedAndIsOrderRelevant() {
    return isToTargetIsOrdered();
  }

  @Override
  public boolean isOppositeRelationOrderedAndIsOrderRelevant() {
    return isToSourceIsOrdered();
  }

  @Override
  public boolean isToTargetIsTypeOf() {
    return _end.hasTag(MDFTag.TYPE_OF);
  }

  @Override
  public boolean isToSourceIsTypeOf() {
    return _opposite._end.hasTag(MDFTag.TYPE_OF);
  }

  @Override
  public boolean isToTargetComplexType() {
    return _end.hasTag(MDFTag.COMPLEX_TYPE);
  }

  @Override
  public boolean isToSourceComplexType() {
    return _opposite._end.hasTag(MDFTag.COMPLEX_TYPE);
  }

  @Override
  public boolean isToTargetHasUpperBound() {
    return getUpperBound() != -1;
  }

  @Override
  public boolean isToSourceHasUpperBound() {
    return _opposite.getUpperBound() != -1;
  }

  @Override
  public boolean isToTargetIgnoreLockForRemove() {
    return false;
  }

  @Override
  public boolean isToSourceIgnoreLockForRemove() {
    return false;
  }

  @Override
  public boolean isToTargetRequiresSharedLock() {
    return false;
  }

  @Override
  public boolean isToSourceRequiresSharedLock() {
    return false;
  }

  @Override
  public boolean isToTargetIsForceCopyContext() {
    return _end.hasTag(MDFTag.FORCE_COPY_CONTEXT);
  }

  @Override
  public boolean isRUAggregation() {
    return _end.hasTag(MDFTag.RU_CORE_AGGREGATION) || _end.hasTag(MDFTag.RU_BOUNDARY_AGGREGATION);
  }

  @Override
  public boolean isStructureSyncRelation() {
    return _structureSync;
  }

  /**
   * Makes the association of this reference a structure-sync relation (both ends): e.g. the link
   * of a structured type-of child to its parent, or of a type to its instances.
   */
  public MetaReference structureSync() {
    _structureSync = true;
    _opposite._structureSync = true;
    return this;
  }

  @Override
  public boolean isNonFinalizableServerManaged() {
    return false;
  }

  /** Whether the targets of this reference are the owner's children. */
  boolean isChildren() {
    return isToSourceIsComposite();
  }

  /** Whether the target of this reference is the owner's parent. */
  boolean isParent() {
    return isToTargetIsComposite();
  }
}
