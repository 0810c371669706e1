/*
 * Checks the structured type-of helpers on the StoModel tree. i is a structured child that has no
 * structured parent, pp's parent is p and its root is i, and a root is its own root. The base type
 * has no structured parent, and only types, not instances, count as type-of targets.
 */
package vi.mdf.nodsl.modeling.util.structuredtypeof;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class STOUtilityTest {

  @Test
  void findsTheStructuredParentsAndTheRoot() {
    StoModel m = StoModel.create();

    assertTrue(STOUtility.canBeSTO(m.pp));
    assertFalse(STOUtility.canBeSTO(m.lib));
    assertTrue(STOUtility.isSTOChild(m.i));
    assertFalse(STOUtility.hasSTOParent(m.i));
    assertSame(m.p, STOUtility.getSTOParent(m.pp));
    assertSame(m.i, STOUtility.getSTORoot(m.pp));
    assertSame(m.i, STOUtility.getSTORoot(m.i));
    assertNull(STOUtility.getSTOParent(m.base));
    // types are the targets of a type-of structure relation, instances are not
    assertTrue(STOReplaceRestorationDelegate.isSTOType(m.base));
    assertFalse(STOReplaceRestorationDelegate.isSTOType(m.i));
  }
}
