/*
 * Sorts plain strings with the name comparators: natural order treats digit runs as numbers, plain
 * text compares character by character.
 */
package vi.mdf.nodsl.modeling.util.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.RunningBundle;

class RefObjectNameComparatorTest {

  @BeforeAll
  static void start() {
    RunningBundle.framework();
  }

  @Test
  void namesSortNaturallyOrAsPlainText() {
    List<Object> names = new ArrayList<>(List.of("b", "a10", "A", "a2"));

    names.sort(new RefObjectNameComparator());
    // Natural order puts a2 before a10.
    assertEquals(List.of("A", "a2", "a10", "b"), names);

    names.sort(new RefObjectNameComparator(RefObjectNameComparator.STRING_COMPARE, false));
    // As plain text "a10" comes before "a2".
    assertEquals(List.of("A", "a10", "a2", "b"), names);

    names.sort(new RefObjectAttribValueComparator("name", false, RefObjectNameComparator.NATURAL_COMPARE, true));
    // With false the natural order is reversed.
    assertEquals(List.of("b", "a10", "a2", "A"), names);
  }
}
