package host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Stand-in for the host's part of the tool: starts the OSGi framework from the class path with
 * Atomos, with an instance area for {@code Platform.getInstanceLocation()}, and starts every bundle
 * on it (Declarative Services and this bundle among them), as the tool does.
 */
public final class BundleLauncher {

  private BundleLauncher() {
  }

  /**
   * Starts the framework and every bundle on the class path.
   *
   * @param workDir directory that receives the workspace (instance area) and the framework storage
   * @return the started framework
   */
  public static Framework start(Path workDir) throws BundleException, IOException {
    Map<String, String> config = new HashMap<>();
    config.put("osgi.instance.area", Files.createDirectories(workDir.resolve("workspace")).toUri().toString());
    config.put(Constants.FRAMEWORK_STORAGE, Files.createDirectories(workDir.resolve("storage")).toString());
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    // as in the tool's runtime, a delayed component stays active when its last user releases it
    config.put("ds.delayed.keepInstances", "true");
    Framework framework = Atomos.newAtomos().newFramework(config);
    framework.start();
    for (Bundle bundle : framework.getBundleContext().getBundles()) {
      if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
        bundle.start();
      }
    }
    return framework;
  }

  /**
   * Starts the framework, prints each bundle's symbolic name and state, then stops it.
   */
  public static void main(String[] args) throws Exception {
    Framework framework = start(Files.createTempDirectory("mdf-legacy-util"));
    try {
      for (Bundle bundle : framework.getBundleContext().getBundles()) {
        System.out.println(bundle.getSymbolicName() + " " + stateName(bundle.getState()));
      }
    }
    finally {
      framework.stop();
      framework.waitForStop(10000);
    }
  }

  private static String stateName(int state) {
    switch (state) {
      case Bundle.ACTIVE:
        return "ACTIVE";
      case Bundle.RESOLVED:
        return "RESOLVED";
      case Bundle.INSTALLED:
        return "INSTALLED";
      case Bundle.STARTING:
        return "STARTING";
      case Bundle.STOPPING:
        return "STOPPING";
      default:
        return "UNINSTALLED";
    }
  }
}
