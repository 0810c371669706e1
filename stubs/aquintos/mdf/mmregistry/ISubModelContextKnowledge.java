package aquintos.mdf.mmregistry;

import java.util.Collection;
import java.util.function.Predicate;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Stand-in for the host's metamodel-specific knowledge of sub-model contexts: which element roots
 * a sub-model, which sub-models a sub-model uses (upstreams), and searches within them.
 */
public interface ISubModelContextKnowledge {

  /** The root of the sub-model context the object lies in. */
  MDFObject getSubModelContextRoot(MDFObject mdfObject);

  boolean isSubModelContextRoot(MDFObject mdfObject);

  /** Whether the object lies in the model area common to all sub-models. */
  boolean isInCommonModelArea(MDFObject mdfObject);

  /** The context roots upstream of the given context root, from the given depth on. */
  Collection<MDFObject> collectUpstreams(MDFObject contextRoot, int depth);

  /**
   * The instances of the type and its subtypes below the root.
   *
   * @param useUpstream whether upstream sub-models are searched too
   * @param preferLocal whether local instances hide upstream ones
   * @param filter a further condition, or null
   */
  <T extends MDFObject> Iterable<T> collectAllOfType(Class<T> type, MDFObject root, boolean useUpstream,
      boolean preferLocal, Predicate<? super T> filter);

  /** As {@link #collectAllOfType}, for instances of exactly the given class. */
  <T extends MDFObject> Iterable<T> collectAllOfClass(Class<T> type, MDFObject root, boolean useUpstream,
      boolean preferLocal, Predicate<? super T> filter);
}
