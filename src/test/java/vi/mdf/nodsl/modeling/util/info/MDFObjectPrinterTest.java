/*
 * Checks that the printed description of an artifact contains its UUID, an attributes section with
 * each value and a relations section naming each relation and listing its targets.
 */
package vi.mdf.nodsl.modeling.util.info;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import vi.mdf.nodsl.modeling.util.TestModel;

class MDFObjectPrinterTest {

  @Test
  void printsIdentityAttributesInThePrimaryLocaleAndRelations() {
    TestModel model = TestModel.create();
    String n = System.lineSeparator();

    String info = MDFObjectPrinter.toString(model.a);

    // Each relation target is printed indented by four spaces, as class name, UUID and XMIID
    // separated by semicolons.
    String target = "    " + model.b.getClass().getName() + "; UUID: " + model.b.getUUID() + "; XMIID: " + model.b.getXMIID();
    for (String expected : new String[] { "  UUID: " + model.a.getUUID() + n, "---attributes---" + n,
        "  number -> 1" + n, "  description -> first" + n, "  kind -> COMPLEX" + n, "---relations---" + n,
        "  relation name: targets" + n + target + n, "  relation name: subElements" + n }) {
      // The failure message is built lazily, only when the assertion fails.
      assertTrue(info.contains(expected), () -> expected + " missing in " + info);
    }
  }
}
