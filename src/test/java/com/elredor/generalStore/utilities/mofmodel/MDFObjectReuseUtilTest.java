/*
 * Tests MDFObjectReuseUtil.findReusesByContextUUID, which finds the reused copies of given
 * elements below the allowed parents. a is reused under root and under b, and the helper takes the
 * first sub-element of each reuse, which is the copy of a1.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;

class MDFObjectReuseUtilTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  @SuppressWarnings("unchecked")
  private static MDFObject child(MDFObject parent) {
    return ((List<MDFObject>) parent.mdfGetValue("subElements")).get(0);
  }

  @Test
  void findsTheReusesBelowTheAllowedParents() {
    TestModel m = TestModel.create();
    m.a.mdfSetUUID("A~1@BR");
    m.a1.mdfSetUUID("A1~1@BR");
    MDFObject a1InRoot = child(m.pkg.reuse(m.a, m.root));
    MDFObject a1InB = child(m.pkg.reuse(m.a, m.b));

    // The null entry in the input list is passed over without error, and only the reuse under b is
    // found.
    assertEquals(List.of(a1InB), MDFObjectReuseUtil.findReusesByContextUUID(Arrays.asList(m.a1, null), List.of(m.b), false, false));
    // With root as the allowed parent and both flags set to true, the reuses under root and under
    // b are both found.
    assertEquals(Set.of(a1InRoot, a1InB), Set.copyOf(MDFObjectReuseUtil.findReusesByContextUUID(List.of(m.a1), List.of(m.root), true, true)));
    // With no allowed parents nothing is found.
    assertEquals(List.of(), MDFObjectReuseUtil.findReusesByContextUUID(List.of(m.a1), List.of(), false, false));
  }
}
