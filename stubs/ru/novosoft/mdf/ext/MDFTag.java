package ru.novosoft.mdf.ext;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Stand-in for the host's metamodel tags: markers that the metamodel puts on metaclasses,
 * attributes and association ends. A MOF tag resolves to the constant whose {@link #getTagName()}
 * equals its tag id.
 */
public enum MDFTag {
  CHILDREN_ALWAYS_MOVEABLE,
  COMPLEX_TYPE,
  CONTEXT_SENSITIVE,
  DENY_ATTRIBUTE_COPY_CONTEXT,
  FORCE_COPY_CONTEXT,
  NO_REUSE_IN_CONTEXT_OF_ASSET,
  REQUIRES_CHECKIN,
  RU_BOUNDARY_AGGREGATION,
  RU_CORE_AGGREGATION,
  RU_IS_PROPAGATED,
  TRIGGERED_LAZY_LOADING,
  /** The association end points to the type of the source. */
  TYPE_OF,
  /** The association end behaves like a {@link #TYPE_OF} end. */
  TYPE_OF_LIKE;

  /** The tags of type-of and type-of-like association ends. */
  public static final Set<MDFTag> TYPEOF_OR_TYPEOF_LIKE =
      Collections.unmodifiableSet(EnumSet.of(TYPE_OF, TYPE_OF_LIKE));

  /** The tag id used for this tag in the metamodel. */
  public String getTagName() {
    return name();
  }

  /** Whether the association end of the relation carries a type-of or type-of-like tag. */
  public static boolean isTypeOfOrTypeOfLike(MDFRelationInfo relationInfo) {
    if (relationInfo == null) {
      return false;
    }
    Collection<MDFTag> tags = relationInfo.getAssociationEndTags();
    return tags != null && tags.stream().anyMatch(TYPEOF_OR_TYPEOF_LIKE::contains);
  }
}
