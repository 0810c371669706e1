package vi.mdf.nodsl.modeling.util.structuredtypeof;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Utilities to determine things about STO artifacts.
 * <p>
 * Results are cached per meta class.
 */
public class STOUtility {

  /**
   * Keyed by meta class. ConcurrentHashMap computes each entry at most once and allows concurrent
   * callers.
   */
  private static final Map<MDFClass<? extends MDFObject>, Boolean> META_CLASS_STO_MAPPING = new ConcurrentHashMap<>();
  /**
   * ConcurrentHashMap stores no null values. A class without a matching relation gets no entry and
   * is computed again on every call.
   */
  private static final Map<MDFClass<? extends MDFObject>, MDFRelationInfo> META_CLASS_STO_PARENT_COMPOSITE_RELATION_INFO_MAPPING = new ConcurrentHashMap<>();

  /**
   * Can principally be an STO artifact (refers to capability, not whether such a
   * violation is actually present).
   * 
   * @return whether the meta class of the given {@link MDFObject} has a
   *         structure sync relation
   */
  public static boolean canBeSTO(MDFObject artifact) {
    MDFClass<? extends MDFObject> metaClass = artifact.mdfGetClass();
    return META_CLASS_STO_MAPPING.computeIfAbsent(metaClass, STOUtility::hasStructuredSyncRelation).booleanValue();
  }

  public static boolean isSTOChild(MDFObject artifact) {
    MDFClass<? extends MDFObject> metaClass = artifact.mdfGetClass();
    MDFRelationInfo relationInfo = getSTOParentCompositeRelationInfo(metaClass);
    if (relationInfo != null) {
      return true;
    }

    return false;
  }

  public static boolean hasSTOParent(MDFObject artifact) {
    if (getSTOParent(artifact) != null) {
      return true;
    }

    return false;
  }

  public static Object getSTOParent(MDFObject artifact) {
    MDFClass<? extends MDFObject> metaClass = artifact.mdfGetClass();
    MDFRelationInfo relationInfo = getSTOParentCompositeRelationInfo(metaClass);
    if (relationInfo != null) {
      return artifact.mdfGetValue(relationInfo);
    }

    return null;
  }

  public static MDFObject getSTORoot(MDFObject artifact) {
    // Walks up the parent chain recursively. It stops when the parent is not an MDFObject, and a
    // null parent counts as not an MDFObject.
    if (isSTOChild(artifact)) {
      Object value = getSTOParent(artifact);
      if (value instanceof MDFObject) {
        return getSTORoot((MDFObject) value);
      }
    }

    // An artifact that is not a child, or that has no parent object, is its own root.
    return artifact;
  }

  /*
   * A class can be an STO artifact, if one of its relations is a structure sync
   * relation
   */
  private static boolean hasStructuredSyncRelation(MDFClass<? extends MDFObject> metaClass) {
    for (MDFRelationInfo relationInfo : metaClass.mdfGetRelationInfos()) {
      if (relationInfo.isStructureSyncRelation()) {
        return true;
      }
    }

    return false;
  }

  private static MDFRelationInfo getSTOParentCompositeRelationInfo(MDFClass<? extends MDFObject> metaClass) {
    return META_CLASS_STO_PARENT_COMPOSITE_RELATION_INFO_MAPPING.computeIfAbsent(metaClass,
        STOUtility::calculateSTOParentCompositeRelationInfo);
  }

  private static MDFRelationInfo calculateSTOParentCompositeRelationInfo(MDFClass<? extends MDFObject> metaClass) {
    // first structure sync relation to a composite target
    for (MDFRelationInfo relationInfo : metaClass.mdfGetRelationInfos()) {
      // Relation order decides the result, because only the first match is used.
      if (relationInfo.isToTargetIsComposite() && relationInfo.isStructureSyncRelation()) {
        return relationInfo;
      }
    }

    return null;
  }

}
