package vi.mdf.nodsl.modeling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class MDFLegacyUtilActivatorTest {

  @Test
  void bundleStartsWithItsActivator() {
    Bundle bundle = RunningBundle.bundle();
    assertEquals(Bundle.ACTIVE, bundle.getState());
    MDFLegacyUtilActivator activator = MDFLegacyUtilActivator.getDefault();
    assertNotNull(activator);
    assertSame(bundle, activator.getBundle());
  }
}
