package ru.novosoft.mdf.ext;

import java.util.Collection;

/**
 * Stand-in for the host's service that knows the structured type-of relations of the metamodel
 * types it supports.
 *
 * @param <T> the type of artifacts the checker handles
 */
public interface IMDFStructuredSyncChecker<T> {

  /** The type-of classes this checker supports. */
  Collection<Class<? extends MDFObject>> getSupportedTypeOfClasses();

  /** The types whose structure is not completely defined. */
  Collection<Class<? extends MDFObject>> getTypesWithoutCompletelyDefinedStructure();

  /** The type relevant for the given artifact. */
  MDFObject getTypeForArtifact(MDFObject artifact);
}
