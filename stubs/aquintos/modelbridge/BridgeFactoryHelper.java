package aquintos.modelbridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import com.elredor.generalStore.model.IModelBridge;

import aquintos.mmregistry.IMetamodelIdentifier;

/**
 * Stand-in for the host's bridge creation helper: gets the {@link IBridgeFactory} OSGi service
 * from a bundle context and creates bridges with it. The factory service stays in use until
 * {@link #releaseBridgeFactory(BundleContext)} is called for the context.
 */
public final class BridgeFactoryHelper {

  private static final Map<BundleContext, List<ServiceReference<IBridgeFactory>>> USED_FACTORIES =
      new ConcurrentHashMap<>();

  private BridgeFactoryHelper() {
  }

  public static IModelBridge<?, ?, ?, ?> createBridge(BundleContext context,
      IMetamodelIdentifier metamodelIdentifier) {
    return getBridgeFactory(context).create(metamodelIdentifier);
  }

  public static IModelBridge<?, ?, ?, ?> createBridgeWithNoContent(BundleContext context,
      IMetamodelIdentifier metamodelIdentifier) {
    return getBridgeFactory(context).createWithNoContents(metamodelIdentifier);
  }

  /** Ungets the factory services got for the context. */
  public static void releaseBridgeFactory(BundleContext context) {
    List<ServiceReference<IBridgeFactory>> references = USED_FACTORIES.remove(context);
    if (references != null) {
      synchronized (references) {
        for (ServiceReference<IBridgeFactory> reference : references) {
          context.ungetService(reference);
        }
      }
    }
  }

  /**
   * @throws IllegalStateException if no bridge factory service is registered
   */
  private static IBridgeFactory getBridgeFactory(BundleContext context) {
    ServiceReference<IBridgeFactory> reference = context.getServiceReference(IBridgeFactory.class);
    IBridgeFactory factory = reference != null ? context.getService(reference) : null;
    if (factory == null) {
      throw new IllegalStateException("No " + IBridgeFactory.class.getName() + " service registered");
    }
    List<ServiceReference<IBridgeFactory>> references =
        USED_FACTORIES.computeIfAbsent(context, c -> new ArrayList<>());
    synchronized (references) {
      references.add(reference);
    }
    return factory;
  }
}
