/*
 * Tests AttributeParser.parseAttributeValue, which turns a stored text into a value of the
 * attribute's type. Most cases go through a helper that builds a bare MDFAttributeInfo for a
 * primitive type and passes no artifact. Enum literals and null texts use attributes of the test
 * model instead, because their results depend on the element's metaclass. The bundle framework is
 * started once before all tests.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFPrimitiveType;
import ru.novosoft.mdf.ext.SimpleDate;
import ru.novosoft.mdf.impl.MDFAttributeInfo;

import vi.mdf.nodsl.modeling.datatypes.CommitUUID;
import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;

class AttributeParserTest {

  @BeforeAll
  static void startBundle() {
    RunningBundle.framework();
  }

  /** Parses a text given for an attribute of the primitive type (the artifact is read only for a null text). */
  private static Object parse(MDFPrimitiveType type, String text) {
    // The attribute's Java class is taken from the primitive type itself, so the helper works for
    // each type constant the tests pass in.
    MDFAttributeInfo attribute = new MDFAttributeInfo("Element", "value", type.getImplementationClass(), type, null,
        null, null, false, false, false);
    return AttributeParser.parseAttributeValue(null, attribute, text);
  }

  @Test
  void parsesTextsIntoValuesOfTheAttributesType() {
    assertEquals(17, parse(MDFPrimitiveType.INTEGER, "17"));
    assertEquals(Boolean.TRUE, parse(MDFPrimitiveType.BOOLEAN, "TRUE"));
    assertEquals(new BigDecimal("1.50"), parse(MDFPrimitiveType.BIG_DECIMAL, "1.50"));
    // The ISO locale text uses a hyphen, as in de-DE, and must equal Locale.GERMANY.
    assertEquals(Locale.GERMANY, parse(MDFPrimitiveType.ISOLOCALE, "de-DE"));
    assertEquals(new CommitUUID("c-1"), parse(MDFPrimitiveType.COMMIT_MODEL_VERSION, "c-1"));
    // An object-valued attribute is not parsed from text: the result is null whatever the text is.
    assertNull(parse(MDFPrimitiveType.MDFOBJECT, "anything"));
    // A malformed number is not caught; the NumberFormatException reaches the caller.
    assertThrows(NumberFormatException.class, () -> parse(MDFPrimitiveType.LONG, "abc"));
  }

  @Test
  void enumLiteralsAndMissingTextsTakeTheArtifactsMetamodel() {
    TestModel model = TestModel.create();
    MDFAttributeInfo kind = model.a.mdfGetClass().mdfGetAttributeInfo("kind");
    assertEquals(TestModel.Kind.SIMPLE, AttributeParser.parseAttributeValue(model.a, kind, "SIMPLE"));
    assertNull(AttributeParser.parseAttributeValue(model.a, kind, null));
    MDFAttributeInfo number = model.a.mdfGetClass().mdfGetAttributeInfo("number");
    // A null text yields null for the enum attribute kind but 0 for the numeric attribute number,
    // so the outcome depends on the attribute's type in the element's metaclass.
    assertEquals(0, AttributeParser.parseAttributeValue(model.a, number, null));
  }

  @Test
  void parsesDatesInEveryStoredForm() {
    // A fixed instant ending in 123 milliseconds checks that the stored form round-trips to the
    // exact same Date.
    Date date = new Date(1709633730123L);
    String stored = MDFObjectUtil.convertToString(date);
    assertEquals(date, parse(MDFPrimitiveType.DATE, stored));
    // The same stored text yields a SimpleDate for the SIMPLEDATE type, and that value still
    // equals the original Date.
    assertEquals(date, assertInstanceOf(SimpleDate.class, parse(MDFPrimitiveType.SIMPLEDATE, stored)));

    // Forms without an offset are read in the system default zone, so the expected values are
    // built in that zone too and the test passes on any machine.
    ZoneId zone = ZoneId.systemDefault();
    assertEquals(Date.from(Instant.parse("2024-03-05T10:15:30Z")), parse(MDFPrimitiveType.DATE, "2024-03-05T10:15:30Z"));
    assertEquals(Date.from(LocalDateTime.of(2024, 3, 5, 10, 15).atZone(zone).toInstant()),
        parse(MDFPrimitiveType.DATE, "05.03.2024 10:15"));
    assertEquals(Date.from(LocalDate.of(2024, 3, 5).atStartOfDay(zone).toInstant()),
        parse(MDFPrimitiveType.DATE, "05.03.2024"));
    // no date: neither stored form nor ISO 8601, or the epoch
    assertNull(parse(MDFPrimitiveType.DATE, "no date"));
    assertNull(parse(MDFPrimitiveType.SIMPLEDATE, MDFObjectUtil.convertToString(new Date(0))));
  }
}
