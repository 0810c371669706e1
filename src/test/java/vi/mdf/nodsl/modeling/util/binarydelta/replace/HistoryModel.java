package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.convert;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.transfer;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.wholeModel;

import java.util.List;

import aquintos.uuid.ComposedUUIDParser;
import aquintos.uuid.UUIDFactory;
import host.model.MetaClass;
import host.model.MetaModel;
import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;
import ru.novosoft.mdf.ext.MDFTag;
import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.binarydelta.RevertInfo;

/**
 * Shared by the from-history tests: a model with reuse containers and versioned artifacts, and its
 * history (the model read back from a binary delta of it: same XMI-IDs and UUIDs).
 *
 * <pre>
 * root: Package
 *   elements: type (Element "T", versioned)
 *             artifact (Element "E", versioned)
 *               subElements: part (Element "p", type = type)
 * </pre>
 */
final class HistoryModel {

  static final MetaModel METAMODEL = new MetaModel("historymodel", "1.0", null).reuseContainers();

  static {
    MetaClass packageClass = METAMODEL.addClass("Package", null, null);
    MetaClass element = METAMODEL.addClass("Element", null, null);
    element.attribute("name", MDFPrimitiveType.STRING);
    METAMODEL.composition(packageClass, "elements", element, "owner");
    METAMODEL.composition(element, "subElements", element, "parentElement");
    METAMODEL.association(element, "type", 1, element, "typed", -1).tag(MDFTag.TYPE_OF);
    METAMODEL.register();
  }

  final OutermostPackage pkg = new OutermostPackage(METAMODEL, UUIDFactory.createUUID(), false);

  final MDFObject root;

  final MDFObject type;

  final MDFObject artifact;

  final MDFObject part;

  final OutermostPackage history = new OutermostPackage(METAMODEL, UUIDFactory.createUUID(), false);

  private HistoryModel() {
    root = pkg.getModelBridge().createMDFObjectByName("Package");
    type = versioned(add(root, "elements", "T"));
    artifact = versioned(add(root, "elements", "E"));
    part = add(artifact, "subElements", "p");
    part.mdfSetValue("type", type);
    transfer(wholeModel(pkg), pkg, history);
  }

  static HistoryModel create() {
    RunningBundle.framework();
    return new HistoryModel();
  }

  /** The object's counterpart in the history. */
  MDFObject inHistory(MDFObject object) {
    return history.getElementByXmiId(object.getXMIID());
  }

  /** The history as a binary delta, as the tool hands it to a from-history transformation. */
  RevertInfo revertInfo() {
    return RevertInfo.build(convert(wholeModel(history), history));
  }

  @SuppressWarnings("unchecked")
  static List<MDFObject> children(MDFObject parent) {
    return (List<MDFObject>) parent.mdfGetValue("subElements");
  }

  static String context(MDFObject object) {
    return ComposedUUIDParser.extractContextUUID(object.getUUID());
  }

  @SuppressWarnings("unchecked")
  private MDFObject add(MDFObject parent, String role, String name) {
    MDFObject element = pkg.getModelBridge().createMDFObjectByName("Element");
    element.mdfSetValue("name", name);
    ((List<MDFObject>) parent.mdfGetValue(role)).add(element);
    return element;
  }

  /** Makes the element a versioned artifact: revision 1 on a branch of its own. */
  private MDFObject versioned(MDFObject element) {
    String branch = UUIDFactory.createUUID();
    element.mdfSetUUID(ComposedUUIDParser.composeUUID(null, false, UUIDFactory.createUUID(), "1", branch, -1));
    pkg.addBranchUuid2Name(branch, element.mdfGetName());
    pkg.makeContainerRoot(element);
    return element;
  }
}
