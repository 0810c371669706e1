package vi.mdf.nodsl.modeling.util;

import java.nio.file.Files;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import host.BundleLauncher;

/**
 * Boots the OSGi framework with this bundle once per test JVM, as the tool starts it.
 */
public final class RunningBundle {

  private static Framework _framework;

  private RunningBundle() {
  }

  /**
   * @return the started framework; started on the first call
   */
  public static synchronized Framework framework() {
    if (_framework == null) {
      try {
        _framework = BundleLauncher.start(Files.createTempDirectory("mdf-legacy-util-test"));
      }
      catch (Exception e) {
        throw new IllegalStateException("framework did not start", e);
      }
    }
    return _framework;
  }

  /**
   * @return this bundle, started
   */
  public static Bundle bundle() {
    for (Bundle bundle : framework().getBundleContext().getBundles()) {
      if (MDFLegacyUtilActivator.PLUGIN_ID.equals(bundle.getSymbolicName())) {
        return bundle;
      }
    }
    throw new IllegalStateException("bundle " + MDFLegacyUtilActivator.PLUGIN_ID + " is not installed");
  }

  /**
   * @return the context of this bundle
   */
  public static BundleContext context() {
    return bundle().getBundleContext();
  }
}
