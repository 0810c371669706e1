package vi.mdf.nodsl.modeling.util.reuseunit;

import aquintos.uuid.UUIDFactory;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import host.model.MetaClass;
import host.model.MetaModel;
import host.model.OutermostPackage;
import host.services.InformationView;
import host.services.InformationView.Row;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.novosoft.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.novosoft.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.novosoft.mdf.ext.MDFReuseUnitCoreIntegrationOwner;
import ru.novosoft.mdf.ext.MDFTag;

import vi.info.service.IInformationViewPrinter;
import vi.info.service.MDFInfoServiceFactory;
import vi.mdf.nodsl.modeling.util.RunningBundle;

/**
 * Shared test fixture for the reuse-unit jobs: a metamodel with reuse units (assets) on the stand-in
 * host's in-memory repository, builders for small models of it, and access to the information view
 * and its printers.
 *
 * <pre>
 * Project (integration owner): folders, assets, coreIntegrations, boundaryIntegrations, traces
 * Folder: folders, items          Item: subItems; links/linkedBy (many-many); type (an Item, structured
 *   type-of: TYPE_OF, structure sync)
 * Asset (reuse unit, trace "trace"): core and boundary (Items, tagged RU_CORE/RU_BOUNDARY_AGGREGATION),
 *   subAssets (Assets), trace (any Named, single)
 * PropagatedAsset: an Asset tagged RU_IS_PROPAGATED
 * CoreIntegration / BoundaryIntegration: assigned (Asset, single); coreItems / boundaryItems (children)
 * Trace: the trace of an asset without predecessor
 * </pre>
 */
public final class ReuseModel {

  public interface RNamed extends MDFObject {
  }

  public interface RProject extends RNamed, MDFReuseUnitCoreIntegrationOwner, MDFReuseUnitBoundaryIntegrationOwner {
  }

  public interface RFolder extends RNamed {
  }

  public interface RItem extends RNamed {
  }

  public interface RTrace extends RNamed {
  }

  public interface RAsset extends RNamed, MDFReuseUnit {
  }

  public interface RPropagatedAsset extends RAsset {
  }

  public interface RCoreIntegration extends RNamed, MDFReuseUnitCoreIntegration {
  }

  public interface RBoundaryIntegration extends RNamed, MDFReuseUnitBoundaryIntegration {
  }

  public static final MetaModel METAMODEL = new MetaModel("reusemodel", "1.0", "http://test/reusemodel");

  static {
    MetaClass named = METAMODEL.addClass("Named", RNamed.class, null).setAbstract(true);
    named.attribute("name", MDFPrimitiveType.STRING);
    MetaClass project = METAMODEL.addClass("Project", RProject.class, null, named).integrationOwner();
    MetaClass folder = METAMODEL.addClass("Folder", RFolder.class, null, named);
    MetaClass item = METAMODEL.addClass("Item", RItem.class, null, named);
    MetaClass trace = METAMODEL.addClass("Trace", RTrace.class, null, named);
    MetaClass asset = METAMODEL.addClass("Asset", RAsset.class, null, named).reuseUnit("trace");
    METAMODEL.addClass("PropagatedAsset", RPropagatedAsset.class, null, asset)
        .tag(MDFTag.RU_IS_PROPAGATED);
    MetaClass coreIntegration = METAMODEL.addClass("CoreIntegration", RCoreIntegration.class, null, named)
        .coreIntegration();
    MetaClass boundaryIntegration =
        METAMODEL.addClass("BoundaryIntegration", RBoundaryIntegration.class, null, named).boundaryIntegration();
    METAMODEL.composition(project, "folders", folder, "project");
    METAMODEL.composition(project, "assets", asset, "project");
    METAMODEL.composition(project, "coreIntegrations", coreIntegration, "project");
    METAMODEL.composition(project, "boundaryIntegrations", boundaryIntegration, "project");
    METAMODEL.composition(project, "traces", trace, "project");
    METAMODEL.composition(folder, "folders", folder, "parentFolder");
    METAMODEL.composition(folder, "items", item, "folder");
    METAMODEL.composition(item, "subItems", item, "parentItem");
    METAMODEL.association(item, "links", -1, item, "linkedBy", -1);
    METAMODEL.association(item, "type", 1, item, "typed", -1).tag(MDFTag.TYPE_OF).structureSync();
    METAMODEL.association(asset, "core", -1, item, "coreOf", -1).tag(MDFTag.RU_CORE_AGGREGATION);
    METAMODEL.association(asset, "boundary", -1, item, "boundaryOf", -1).tag(MDFTag.RU_BOUNDARY_AGGREGATION);
    METAMODEL.composition(asset, "subAssets", asset, "parentAsset");
    METAMODEL.association(asset, "trace", 1, named, "traced", -1);
    METAMODEL.association(coreIntegration, "assigned", 1, asset, "coreIntegrations", -1);
    METAMODEL.association(boundaryIntegration, "assigned", 1, asset, "boundaryIntegrations", -1);
    METAMODEL.composition(coreIntegration, "coreItems", item, "coreIntegration");
    METAMODEL.composition(boundaryIntegration, "boundaryItems", item, "boundaryIntegration");
    METAMODEL.register();
  }

  public final OutermostPackage pkg;

  public final RProject project;

  public final RFolder folder;

  private ReuseModel() {
    pkg = new OutermostPackage(METAMODEL, UUIDFactory.createUUID(), false);
    project = named(pkg.create(RProject.class), "project");
    folder = add(project, "folders", named(pkg.create(RFolder.class), "folder"));
  }

  /** Starts the bundle (once) and gives a model with a project and one folder in it. */
  public static ReuseModel create() {
    RunningBundle.framework();
    return new ReuseModel();
  }

  /** A new item with the name in the parent (a folder, an item or an integration). */
  public RItem item(MDFObject parent, String name) {
    RItem item = named(pkg.create(RItem.class), name);
    String role = parent instanceof RFolder ? "items" : parent instanceof RItem ? "subItems"
        : parent instanceof RCoreIntegration ? "coreItems" : "boundaryItems";
    return add(parent, role, item);
  }

  /** A new asset with the name in the parent (the project or an asset) whose trace is a new trace. */
  public RAsset asset(MDFObject parent, String name) {
    RAsset asset = add(parent, parent instanceof RProject ? "assets" : "subAssets", named(pkg.create(RAsset.class), name));
    asset.mdfSetValue("trace", add(project, "traces", named(pkg.create(RTrace.class), name + "-trace")));
    return asset;
  }

  /** A new propagated asset with the name in the asset. */
  public RPropagatedAsset propagatedAsset(RAsset parent, String name) {
    return add(parent, "subAssets", named(pkg.create(RPropagatedAsset.class), name));
  }

  /** Adds the items to the core of the asset. */
  public static <T extends MDFReuseUnit> T core(T asset, MDFObject... items) {
    asset.mdfGetReuseUnitCore().addAll(Arrays.asList(items));
    return asset;
  }

  /** Adds the items to the boundary of the asset. */
  public static <T extends MDFReuseUnit> T boundary(T asset, MDFObject... items) {
    asset.mdfGetReuseUnitBoundary().addAll(Arrays.asList(items));
    return asset;
  }

  /** A new core integration in the project, assigned to the asset. */
  public RCoreIntegration coreIntegration(RAsset asset) {
    RCoreIntegration integration = add(project, "coreIntegrations", pkg.create(RCoreIntegration.class));
    integration.mdfSetValue("assigned", asset);
    return integration;
  }

  /** A new boundary integration in the project, assigned to the asset. */
  public RBoundaryIntegration boundaryIntegration(RAsset asset) {
    RBoundaryIntegration integration = add(project, "boundaryIntegrations", pkg.create(RBoundaryIntegration.class));
    integration.mdfSetValue("assigned", asset);
    return integration;
  }

  private static <T extends MDFObject> T named(T object, String name) {
    object.mdfSetValue("name", name);
    return object;
  }

  @SuppressWarnings("unchecked")
  private static <T extends MDFObject> T add(MDFObject parent, String role, T child) {
    ((List<MDFObject>) parent.mdfGetValue(role)).add(child);
    return child;
  }

  /** The information view printer service that can print the object, as the tool looks it up. */
  public static IInformationViewPrinter printerFor(Object objectToPrint) {
    BundleContext context = RunningBundle.context();
    try {
      for (ServiceReference<IInformationViewPrinter> reference : context
          .getServiceReferences(IInformationViewPrinter.class, null)) {
        IInformationViewPrinter printer = context.getService(reference);
        if (printer.canPrintToInformationView(objectToPrint)) {
          return printer;
        }
      }
    }
    catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
    throw new AssertionError("no printer for " + objectToPrint);
  }

  /** The information view the printers write to. */
  public static InformationView view() {
    return (InformationView) MDFInfoServiceFactory.getInfoModelFactory();
  }

  /** The values of the row's cells. */
  public static List<Object> values(Row row) {
    return row.getCells().stream().map(InformationView.Cell::getValue).collect(Collectors.toList());
  }
}
