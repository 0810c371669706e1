/*
 * Checks that the information builder gathers its lines when build is called, including those from
 * additional-information factories registered as OSGi services. Because of that, printing later
 * still shows them after the factory has been unregistered and the artifact deleted.
 */
package vi.mdf.nodsl.modeling.util.info;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;

import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;

class MDFObjectInformationBuilderTest {

  @Test
  void describesTheArtifactWithTheAdditionalInformationOfTheRegisteredFactoriesAlsoAfterItsRemoval() {
    TestModel model = TestModel.create();
    // The factory returns a builder whose only line reads the artifact's number attribute.
    IAdditionalInformationBuilderFactory factory = object -> () -> "Number: " + object.mdfGetValue("number");
    ServiceRegistration<?> registration =
        RunningBundle.context().registerService(IAdditionalInformationBuilderFactory.class, factory, null);
    MDFObjectInformationBuilder builder;
    try {
      builder = MDFObjectInformationBuilder.build(model.a);
    }
    finally {
      registration.unregister();
    }
    String uuid = model.a.getUUID();
    String xmiId = model.a.getXMIID();
    // Deleting the artifact after build shows that print uses what build captured, not the live
    // object.
    model.a.refDelete();

    builder.setSeparator("|");
    // Each line, the last one included, ends with the separator that was set.
    assertEquals("--- Type: testmodel.Element|--- UUID: " + uuid + "|--- XMIID: " + xmiId + "|--- Name: a|--- Number: 1|",
        builder.print());
  }
}
