package vi.mdf.nodsl.modeling.util.checkout;

import aquintos.mdf.checkout.data.CheckoutHint;
import aquintos.mdf.checkout.data.CheckoutSettings;
import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.model.GMDObject;

import host.model.MetaClass;
import host.model.MetaModel;
import host.model.OutermostPackage;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.osgi.framework.BundleContext;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;
import ru.novosoft.mdf.ext.MDFTag;

import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.checkout.ICheckoutPreparation.PreparedCheckout;

/**
 * Shared by the check-out and check-in tests: a versioned model in a package with branch support.
 *
 * <pre>
 * root: Package (checked out, the package's top container)
 *   classes: type (Class "T", versioned, revision 1 on branch "T")
 *            user (Class "U", versioned, revision 1 on branch "U")
 *              features: feature (Feature "f", type = type)
 * </pre>
 *
 * Everything but the root is checked in.
 */
public final class VersionedModel {

  public interface VPackage extends MDFObject {
  }

  public interface VClass extends MDFObject {
  }

  public interface VFeature extends MDFObject {
  }

  public static final MetaModel METAMODEL = new MetaModel("versionedmodel", "1.0", "http://test/versionedmodel");

  static {
    MetaClass packageClass = METAMODEL.addClass("Package", VPackage.class, null);
    packageClass.attribute("name", MDFPrimitiveType.STRING);
    MetaClass clazz = METAMODEL.addClass("Class", VClass.class, null);
    clazz.attribute("name", MDFPrimitiveType.STRING);
    MetaClass feature = METAMODEL.addClass("Feature", VFeature.class, null);
    feature.attribute("name", MDFPrimitiveType.STRING);
    METAMODEL.composition(packageClass, "classes", clazz, "owner");
    METAMODEL.composition(clazz, "features", feature, "featureOwner");
    METAMODEL.association(feature, "type", 1, clazz, "typedFeatures", -1).tag(MDFTag.TYPE_OF);
    METAMODEL.register();
  }

  public final OutermostPackage pkg = new OutermostPackage(METAMODEL, UUIDFactory.createUUID(), false);

  public final MDFObject root;

  public final MDFObject type;

  public final MDFObject user;

  public final MDFObject feature;

  private VersionedModel() {
    pkg.setBranchSupport(true);
    root = named(pkg.create(VPackage.class), "root");
    type = versionedClass("T");
    user = versionedClass("U");
    feature = named(pkg.create(VFeature.class), "f");
    children(user, "features").add(feature);
    feature.mdfSetValue("type", type);
    for (MDFObject object : List.of(type, user, feature)) {
      ((GMDObject) object).setCheckoutStatus(false);
    }
  }

  private MDFObject versionedClass(String name) {
    MDFObject clazz = named(pkg.create(VClass.class), name);
    children(root, "classes").add(clazz);
    String branch = UUIDFactory.createUUID();
    clazz.setUUID(ComposedUUIDParser.composeUUID(null, false, UUIDFactory.createUUID(), "1", branch, -1));
    pkg.addBranchUuid2Name(branch, name);
    pkg.makeContainerRoot(clazz);
    return clazz;
  }

  private static MDFObject named(MDFObject object, String name) {
    object.mdfSetValue("name", name);
    return object;
  }

  @SuppressWarnings("unchecked")
  static List<MDFObject> children(MDFObject parent, String role) {
    return (List<MDFObject>) parent.mdfGetValue(role);
  }

  /** Starts the bundle (once) and builds the model above in a fresh outermost package. */
  public static VersionedModel create() {
    RunningBundle.framework();
    return new VersionedModel();
  }

  /** The check-out preparation service, as the tool's check-out looks it up. */
  public static ICheckoutPreparation preparation() {
    BundleContext context = RunningBundle.context();
    return context.getService(context.getServiceReference(ICheckoutPreparation.class));
  }

  public static CheckoutSettings settings(CheckoutHint hint, MDFObject... selected) {
    CheckoutSettings settings = new CheckoutSettings();
    settings._checkoutHint = hint;
    settings._initialSelectedObjects = List.of(selected);
    return settings;
  }

  /** Prepares the check-out of the selected objects with the preparation service. */
  public PreparedCheckout prepareCheckout(CheckoutHint hint, MDFObject... selected) {
    return preparation().prepareCheckout(settings(hint, selected), pkg, new NullProgressMonitor());
  }
}
