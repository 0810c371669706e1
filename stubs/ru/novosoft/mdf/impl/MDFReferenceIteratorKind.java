package ru.novosoft.mdf.impl;

import java.util.EnumSet;

/**
 * Stand-in for the host's selector of the references a model object's reference iteration
 * yields, with the sets callers pass.
 */
public enum MDFReferenceIteratorKind {
  /** Every reference. */
  ALL,
  /** The non-composite associations. */
  ALL_ASSOCIATIONS,
  /** The composite references to children. */
  COMPOSITE_CHILDREN,
  /** The composite reference to the parent. */
  COMPOSITE_PARENT,
  /** The references to the instances of a type. */
  INSTANCE_OF,
  /** The references to the type of an instance. */
  TYPE_OF;

  public static final EnumSet<MDFReferenceIteratorKind> ALL_ENUM_SET = EnumSet.of(ALL);

  public static final EnumSet<MDFReferenceIteratorKind> ALL_ASSOCIATIONS_ENUM_SET = EnumSet.of(ALL_ASSOCIATIONS);

  public static final EnumSet<MDFReferenceIteratorKind> COMPOSITE_CHILDREN_ENUM_SET = EnumSet.of(COMPOSITE_CHILDREN);

  public static final EnumSet<MDFReferenceIteratorKind> ALL_ASSOCIATIONS_AND_COMPOSITE_CHILDREN_ENUM_SET =
      EnumSet.of(ALL_ASSOCIATIONS, COMPOSITE_CHILDREN);

  public static final EnumSet<MDFReferenceIteratorKind> INSTANCEOF_ENUM_SET = EnumSet.of(INSTANCE_OF);

  public static final EnumSet<MDFReferenceIteratorKind> TYPEOF_ENUM_SET = EnumSet.of(TYPE_OF);
}
