/*
 * Checks the log text built for a list of UUIDs: each one is numbered as Artifact i of n and is
 * described by the object information builder when the package holds it, or by the plain UUID
 * builder when it does not.
 */
package vi.mdf.nodsl.modeling.util.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import aquintos.log.artifactprinting.UUIDInformationBuilder;
import vi.mdf.nodsl.modeling.util.TestModel;

class LogfileStringBuilderTest {

  @Test
  void describesKnownArtifactsAndNamesUnknownUUIDs() {
    TestModel model = TestModel.create();
    String n = System.lineSeparator();
    String text = LogfileStringBuilder.getLogfileString(List.of(model.a.getUUID(), "missing-uuid"), model.pkg);
    // The text begins with a line separator, blocks are divided by a dashed line, and the text
    // ends with a line of asterisks, with no separator after it.
    assertEquals(n + "Artifact 1 of 2:" + n + MDFObjectInformationBuilder.build(model.a).print()
        + "------------------------------------------------" + n
        + "Artifact 2 of 2:" + n + UUIDInformationBuilder.build("missing-uuid").print()
        + "***********************************************", text);
    // The known artifact's UUID and name must both appear in the text.
    assertTrue(text.contains("UUID: " + model.a.getUUID()) && text.contains("Name: a"), text);
  }
}
