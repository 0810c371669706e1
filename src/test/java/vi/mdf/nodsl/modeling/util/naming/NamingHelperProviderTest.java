/*
 * Checks how NamingHelperProvider builds a display name. It falls back to the metaclass's NLS name
 * when no naming helper is registered or no artifact is given. Otherwise it takes the label of the
 * first helper that offers one and lets each registered helper format it in turn. Three helpers
 * are registered as OSGi services for the test and unregistered in a finally block, so later tests
 * do not see them. propagateName reaches all three.
 */
package vi.mdf.nodsl.modeling.util.naming;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.MofClass;

import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;

import aquintos.mdf.naming.INamingHelper;
import ru.novosoft.mdf.ext.MDFObject;
import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.TestModel;

class NamingHelperProviderTest {

  /** A naming helper as other bundles register one. */
  private static INamingHelper helper(String label, String format, List<String> propagated) {
    return new INamingHelper() {
      @Override
      public String getNLSName(MDFObject artifact) {
        // A null label means the helper offers no name.
        return label == null ? null : label + " " + artifact.refGetElementName();
      }

      @Override
      public String format(MDFObject artifact, String text) {
        // The format string wraps the text, so "<%s>" turns "x" into "<x>".
        return String.format(format, text);
      }

      @Override
      public void propagateName(MDFObject artifact) {
        // Records which helper propagated which name, in call order.
        propagated.add(format + ":" + artifact.refGetElementName());
      }
    };
  }

  @Test
  void theFirstOfferedLabelIsFormattedByEveryHelper() {
    TestModel model = TestModel.create();
    MofClass elementClass = (MofClass) model.a.refMetaObject();
    // Before any helper is registered, the metaclass's own name is returned.
    assertEquals(elementClass.refNLSName(), NamingHelperProvider.getNLSName(model.a, elementClass));

    List<String> propagated = new ArrayList<>();
    List<ServiceRegistration<INamingHelper>> registrations = List.of(
        RunningBundle.context().registerService(INamingHelper.class, helper(null, "%s [1]", propagated), null),
        RunningBundle.context().registerService(INamingHelper.class, helper("Label", "<%s>", propagated), null),
        RunningBundle.context().registerService(INamingHelper.class, helper("Other", "%s", propagated), null));
    try {
      // The first helper offers no label, so "Label a" from the second is used. Formatting it with
      // "%s [1]", then "<%s>", then "%s" gives "<Label a [1]>".
      assertEquals("<Label a [1]>", NamingHelperProvider.getNLSName(model.a, elementClass));
      // A null artifact skips the helpers and returns the metaclass name.
      assertEquals(elementClass.refNLSName(), NamingHelperProvider.getNLSName(null, elementClass));
      NamingHelperProvider.propagateName(model.b);
      // Each helper was called once, in registration order.
      assertEquals(List.of("%s [1]:b", "<%s>:b", "%s:b"), propagated);
    }
    finally {
      registrations.forEach(ServiceRegistration::unregister);
    }
  }
}
