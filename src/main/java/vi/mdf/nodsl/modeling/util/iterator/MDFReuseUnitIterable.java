package vi.mdf.nodsl.modeling.util.iterator;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Supplier;
import java.util.stream.Stream;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.mdf.nodsl.modeling.internal.iterator.IIterableWithSet;

/**
 * Iterables over the artifacts and reuse units of reuse-unit hierarchies. They are lazy: each
 * iteration reads the reuse units anew, so it sees the model as it is then. The order is: per reuse
 * unit its core, then its boundary; a hierarchy is walked depth first, each unit before the units
 * it contains. Iterables without duplicates remember, per iteration, what they have handed out
 * already.
 */
public final class MDFReuseUnitIterable {

  private MDFReuseUnitIterable() {
  }

  /**
   * @param reuseUnit the reuse unit
   * @return an iterable over the core and boundary artifacts of the reuse unit; an artifact in both
   *         comes twice
   */
  public static IIterableWithSet<MDFObject> getCoreBoundaryIterable(MDFReuseUnit reuseUnit) {
    return getCoreBoundaryIterable(Collections.singleton(reuseUnit), false);
  }

  /**
   * @param reuseUnits the reuse units
   * @param withoutDuplicates whether an artifact is handed out only once
   * @return an iterable over the core and boundary artifacts of the reuse units, unit by unit
   */
  public static IIterableWithSet<MDFObject> getCoreBoundaryIterable(Collection<? extends MDFReuseUnit> reuseUnits,
      boolean withoutDuplicates) {
    return new StreamIterable<>(() -> coreAndBoundary(reuseUnits.stream()), withoutDuplicates);
  }

  /**
   * @param reuseUnit the root of the hierarchy
   * @param withoutDuplicates whether an artifact is handed out only once
   * @return an iterable over the core and boundary artifacts of the reuse unit and of all reuse units
   *         it contains, at any depth
   */
  public static IIterableWithSet<MDFObject> getCompleteHierarchyCoreBoundaryIterable(MDFReuseUnit reuseUnit,
      boolean withoutDuplicates) {
    return getCompleteHierarchyCoreBoundaryIterable(Collections.singleton(reuseUnit), withoutDuplicates);
  }

  /**
   * @param reuseUnits the roots of the hierarchies
   * @param withoutDuplicates whether an artifact is handed out only once
   * @return an iterable over the core and boundary artifacts of the reuse units and of all reuse
   *         units they contain, at any depth
   */
  public static IIterableWithSet<MDFObject> getCompleteHierarchyCoreBoundaryIterable(
      Collection<? extends MDFReuseUnit> reuseUnits, boolean withoutDuplicates) {
    return new StreamIterable<>(
        () -> coreAndBoundary(reuseUnits.stream().flatMap(MDFReuseUnitIterable::hierarchy)), withoutDuplicates);
  }

  /**
   * @param reuseUnit the root of the hierarchy
   * @return an iterable over the reuse unit and all reuse units it contains, at any depth
   */
  public static IIterableWithSet<MDFReuseUnit> getCompleteHierarchyIterable(MDFReuseUnit reuseUnit) {
    return new StreamIterable<>(() -> hierarchy(reuseUnit), true);
  }

  /**
   * @param artifact the artifact
   * @return an iterable over the reuse units that hold the artifact in their core, then those that
   *         hold it in their boundary; each reuse unit once
   */
  public static IIterableWithSet<MDFReuseUnit> getReuseUnitIterable(MDFObject artifact) {
    return new StreamIterable<>(() -> Stream.concat(artifact.mdfGetCoreOfReuseUnits().stream(),
        artifact.mdfGetBoundaryOfReuseUnits().stream()), true);
  }

  /**
   * The core, then the boundary artifacts of each reuse unit in turn.
   */
  private static Stream<MDFObject> coreAndBoundary(Stream<? extends MDFReuseUnit> reuseUnits) {
    return reuseUnits.flatMap(reuseUnit -> Stream.concat(reuseUnit.mdfGetReuseUnitCore().stream(),
        reuseUnit.mdfGetReuseUnitBoundary().stream()));
  }

  /**
   * The reuse unit, then depth first the reuse units it contains.
   */
  private static Stream<MDFReuseUnit> hierarchy(MDFReuseUnit reuseUnit) {
    return Stream.concat(Stream.of(reuseUnit),
        reuseUnit.mdfGetContainedReuseUnits().stream().flatMap(MDFReuseUnitIterable::hierarchy));
  }

  /**
   * An iterable that builds a fresh stream for each iteration; without duplicates, the stream keeps
   * the set of elements handed out so far and skips any element already in it.
   */
  private static final class StreamIterable<T> implements IIterableWithSet<T> {

    private final Supplier<Stream<T>> _streamSupplier;
    private final boolean _withoutDuplicates;

    StreamIterable(Supplier<Stream<T>> streamSupplier, boolean withoutDuplicates) {
      _streamSupplier = streamSupplier;
      _withoutDuplicates = withoutDuplicates;
    }

    @Override
    public Iterator<T> iterator() {
      Stream<T> stream = _streamSupplier.get();
      if (_withoutDuplicates) {
        stream = stream.distinct();
      }
      return stream.iterator();
    }
  }
}
