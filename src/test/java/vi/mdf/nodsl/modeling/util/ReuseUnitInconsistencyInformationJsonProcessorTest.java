/*
 * Checks ReuseUnitInconsistencyInformationJsonProcessor with four kinds of reuse unit errors. A
 * ReuseUnitInconsistentInformation holding them is written to JSON and read back, with artifacts
 * resolved against model.pkg. Reuse units without trace are written under ruWithoutTrace as a JSON
 * array of UUID strings. Null artifacts in a consistency error survive the round trip.
 */
package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import ru.novosoft.mdf.ext.MDFReuseUnit;

import vi.mdf.nodsl.modeling.util.reuseunit.ReuseUnitConsistencyError;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseUnitInconsistentInformation;
import vi.mdf.nodsl.modeling.util.reuseunit.ReuseUnitWithToIntegrateArtifactsError;

class ReuseUnitInconsistencyInformationJsonProcessorTest {

  @Test
  void reuseUnitErrorsAreWrittenAndReadBackAgainstTheModel() {
    TestModel model = TestModel.create();
    MDFReuseUnit unit = (MDFReuseUnit) model.unit;
    ReuseUnitInconsistentInformation info = new ReuseUnitInconsistentInformation();
    info.addCheckinStateError(new ReuseUnitConsistencyError(unit, model.a, model.b));
    // Both artifacts are null, to check that the round trip keeps null fields.
    info.addCBInImportPackageError(new ReuseUnitConsistencyError(unit, null, null));
    info.addReuseUnitsWithToIntegrateArtifacts(new ReuseUnitWithToIntegrateArtifactsError(unit, List.of(model.a1, model.b)));
    info.addReuseUnitWithoutTrace(unit);

    String json = ReuseUnitInconsistencyInformationJsonProcessor.getForSerialization().toJson(info);
    // The field is taken from the parsed JSON, so the expected text is exactly one quoted UUID in
    // brackets.
    assertEquals("[\"" + unit.getUUID() + "\"]", JsonParser.parseString(json).getAsJsonObject().get("ruWithoutTrace").toString());
    ReuseUnitInconsistentInformation read =
        ReuseUnitInconsistencyInformationJsonProcessor.getForDeserialization(model.pkg).toReuseUnitInconsistentInformation(json);

    // Compared as lists, so the read errors must equal the written ones in the same order.
    assertEquals(List.copyOf(info.getCheckinStateErrors()), List.copyOf(read.getCheckinStateErrors()));
    assertEquals(List.copyOf(info.getCBInImportPackageErrors()), List.copyOf(read.getCBInImportPackageErrors()));
    ReuseUnitWithToIntegrateArtifactsError toIntegrate = read.getReuseUnitsWithToIntegrateArtifacts().iterator().next();
    assertEquals(unit, toIntegrate.getReuseUnit());
    // The artifacts to integrate are read back in their written order.
    assertEquals(List.of(model.a1, model.b), toIntegrate.getArtifactsToIntegrate());
    assertEquals(List.of(unit), List.copyOf(read.getReuseUnitsWithoutTrace()));
  }
}
