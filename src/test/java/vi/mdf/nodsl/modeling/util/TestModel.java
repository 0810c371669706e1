package vi.mdf.nodsl.modeling.util;

import aquintos.uuid.UUIDFactory;

import java.util.List;

import javax.jmi.reflect.RefEnum;

import host.model.MetaClass;
import host.model.MetaModel;
import host.model.OutermostPackage;

import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;
import ru.novosoft.mdf.ext.MDFTag;

/**
 * Shared test fixture: a small metamodel on the stand-in host's in-memory repository and a fresh
 * model of it. {@link #create()} starts the bundle and builds
 *
 * <pre>
 * root: Package "root"
 *   elements: a (Element "a", number 1, kind COMPLEX, description "first")
 *               subElements: a1 (Element "a1")
 *             b (Element "b")
 *   units:    unit (Unit "unit", core: a)
 * a.targets = [b], a.partner = b
 * </pre>
 *
 * Metaclasses: Package (name; elements, units), Element (name, description, number, kind;
 * subElements, targets/sources many-to-many, partner/partnerOf one-to-many, coreOf), SpecialElement
 * (an Element with "special"), Unit (a reuse unit with name and core).
 */
public final class TestModel {

  /** The kinds of an element. */
  public enum Kind implements RefEnum {
    SIMPLE, COMPLEX
  }

  public interface TPackage extends MDFObject {

    String getName();

    List<TElement> getElements();
  }

  public interface TPackageClass extends MDFClass<TPackage> {
  }

  public interface TElement extends MDFObject {

    String getName();

    void setName(String name);

    int getNumber();

    List<TElement> getTargets();

    TElement getPartner();
  }

  public interface TElementClass extends MDFClass<TElement> {
  }

  public interface TSpecialElement extends TElement {
  }

  public interface TSpecialElementClass extends MDFClass<TSpecialElement> {
  }

  public interface TUnit extends MDFObject {
  }

  public interface TUnitClass extends MDFClass<TUnit> {
  }

  public static final MetaModel METAMODEL = new MetaModel("testmodel", "1.0", "http://test/testmodel");

  static {
    MetaClass packageClass = METAMODEL.addClass("Package", TPackage.class, TPackageClass.class);
    packageClass.attribute("name", MDFPrimitiveType.STRING);
    MetaClass element = METAMODEL.addClass("Element", TElement.class, TElementClass.class);
    element.attribute("name", MDFPrimitiveType.STRING);
    element.attribute("description", MDFPrimitiveType.STRING).localized();
    element.attribute("number", MDFPrimitiveType.INTEGER);
    element.enumAttribute("kind", Kind.class, Kind.SIMPLE);
    MetaClass special = METAMODEL.addClass("SpecialElement", TSpecialElement.class, TSpecialElementClass.class, element);
    special.attribute("special", MDFPrimitiveType.BOXED_BOOLEAN);
    MetaClass unit = METAMODEL.addClass("Unit", TUnit.class, TUnitClass.class).reuseUnit();
    unit.attribute("name", MDFPrimitiveType.STRING);
    METAMODEL.composition(packageClass, "elements", element, "owner");
    METAMODEL.composition(packageClass, "units", unit, "unitOwner");
    METAMODEL.composition(element, "subElements", element, "parentElement");
    METAMODEL.association(element, "targets", -1, element, "sources", -1);
    METAMODEL.association(element, "partner", 1, element, "partnerOf", -1);
    METAMODEL.association(unit, "core", -1, element, "coreOf", -1).tag(MDFTag.RU_CORE_AGGREGATION);
    METAMODEL.register();
  }

  public final OutermostPackage pkg;

  public final TPackage root;

  public final TElement a;

  public final TElement a1;

  public final TElement b;

  public final TUnit unit;

  @SuppressWarnings("unchecked")
  private TestModel() {
    pkg = newPackage();
    root = pkg.create(TPackage.class);
    root.mdfSetValue("name", "root");
    a = element(root, "a");
    a.mdfSetValue("number", 1);
    a.mdfSetValue("kind", Kind.COMPLEX);
    a.mdfSetValue("description", "first");
    a1 = pkg.create(TElement.class);
    a1.setName("a1");
    ((List<MDFObject>) a.mdfGetValue("subElements")).add(a1);
    b = element(root, "b");
    a.getTargets().add(b);
    a.mdfSetValue("partner", b);
    unit = pkg.create(TUnit.class);
    unit.mdfSetValue("name", "unit");
    ((List<MDFObject>) root.mdfGetValue("units")).add(unit);
    ((List<MDFObject>) unit.mdfGetValue("core")).add(a);
  }

  private TElement element(TPackage owner, String name) {
    TElement element = pkg.create(TElement.class);
    element.setName(name);
    owner.getElements().add(element);
    return element;
  }

  /** Starts the bundle (once) and builds the model above in a fresh outermost package. */
  public static TestModel create() {
    RunningBundle.framework();
    return new TestModel();
  }

  /** A fresh, empty outermost package of the test metamodel. */
  public static OutermostPackage newPackage() {
    return new OutermostPackage(METAMODEL, UUIDFactory.createUUID(), false);
  }
}
