/*
 * Sorts model objects with RefObjectAttribValueComparator by their number attribute, both
 * naturally and as plain text and in both directions. It also checks the fallback to name order
 * for an unknown attribute, and the name comparators on their own.
 */
package vi.mdf.nodsl.modeling.util.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.TestModel;

class RefObjectAttribValueComparatorTest {

  @Test
  void modelObjectsSortByAnAttributeValueAsTextOrByTheirNameWithoutNameFirst() {
    TestModel model = TestModel.create();
    model.a1.mdfSetValue("number", 10);
    model.b.mdfSetValue("number", 9);
    MDFObject unnamed = model.pkg.create(TestModel.TElement.class);
    List<MDFObject> objects = new ArrayList<>(List.of(model.a1, model.b, unnamed, model.a));

    // Objects without a number come first, by name; then 9 sorts before 10 naturally.
    objects.sort(new RefObjectAttribValueComparator("number", true, RefObjectNameComparator.NATURAL_COMPARE, true));
    assertEquals(List.of(unnamed, model.a, model.b, model.a1), objects);
    // As text "9" is above "10", and false reverses the order: b, a1, then a and unnamed.
    objects.sort(new RefObjectAttribValueComparator("number", false, RefObjectNameComparator.STRING_COMPARE, true));
    assertEquals(List.of(model.b, model.a1, model.a, unnamed), objects);
    objects.sort(new RefObjectNameComparator());
    // An object without a name sorts before named ones.
    assertEquals(List.of(unnamed, model.a, model.a1, model.b), objects);
    objects.sort(new RefObjectAttribValueComparator("noSuchAttribute", true, RefObjectNameComparator.NATURAL_COMPARE, true));
    // An unknown attribute leaves every object without a value, so only the names decide.
    assertEquals(List.of(unnamed, model.a, model.a1, model.b), objects);
    objects.sort(new MDFObjectNameComparator().reversed());
    assertEquals(List.of(model.b, model.a1, model.a, unnamed), objects);
  }
}
