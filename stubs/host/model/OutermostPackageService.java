package host.model;

import aquintos.mdf.IOutermostPackageService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Component;

import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Part of the stand-in host's in-memory repository: the outermost package service, registered as
 * an OSGi component. It hands out the packages registered with it by their context id; the first
 * one registered is the primary package. The registry is shared by all instances, so a package
 * registered before the service starts is handed out too.
 */
@Component(service = IOutermostPackageService.class)
public class OutermostPackageService implements IOutermostPackageService {

  private static final Map<String, MDFOutermostPackage> PACKAGES = new ConcurrentHashMap<>();

  private static volatile MDFOutermostPackage _primary;

  /** Registers the package under its context id (the first one becomes the primary package). */
  public static void register(OutermostPackage outermostPackage) {
    PACKAGES.put(outermostPackage.getContextId(), outermostPackage);
    if (_primary == null) {
      _primary = outermostPackage;
    }
  }

  /** Forgets the package. */
  public static void unregister(OutermostPackage outermostPackage) {
    PACKAGES.remove(outermostPackage.getContextId(), outermostPackage);
    if (_primary == outermostPackage) {
      _primary = null;
    }
  }

  @Override
  public MDFOutermostPackage getOutermostPackage(String contextId) {
    return contextId == null ? null : PACKAGES.get(contextId);
  }

  @Override
  public MDFOutermostPackage getPrimaryOutermostPackage() {
    return _primary;
  }
}
