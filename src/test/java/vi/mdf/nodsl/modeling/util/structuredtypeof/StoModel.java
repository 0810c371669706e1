package vi.mdf.nodsl.modeling.util.structuredtypeof;

import aquintos.uuid.UUIDFactory;

import java.util.List;

import host.model.MetaClass;
import host.model.MetaModel;
import host.model.OutermostPackage;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;
import ru.novosoft.mdf.ext.MDFTag;

import vi.mdf.nodsl.modeling.util.RunningBundle;

/**
 * Test fixture for structured type-of: a library of types and instances. An instance's type and a
 * type's base are structure-sync relations (the type end tagged TYPE_OF), as is the link of an
 * instance's parts to the whole.
 *
 * <pre>
 * lib: types     base (Type), derived (Type, base: base), other (Type)
 *      instances i (Instance, type: derived), parts: p (Instance), parts: pp (Instance)
 * </pre>
 */
public final class StoModel {

  public interface SLib extends MDFObject {
  }

  public interface SType extends MDFObject {
  }

  public interface SInstance extends MDFObject {
  }

  public static final MetaModel METAMODEL = new MetaModel("stomodel", "1.0", null);

  static {
    MetaClass lib = METAMODEL.addClass("Lib", SLib.class, null);
    MetaClass type = METAMODEL.addClass("Type", SType.class, null);
    MetaClass instance = METAMODEL.addClass("Instance", SInstance.class, null);
    type.attribute("name", MDFPrimitiveType.STRING);
    instance.attribute("name", MDFPrimitiveType.STRING);
    METAMODEL.composition(lib, "types", type, "lib");
    METAMODEL.composition(lib, "instances", instance, "lib");
    METAMODEL.association(type, "base", 1, type, "derivedTypes", -1).structureSync();
    METAMODEL.association(instance, "type", 1, type, "instances", -1).tag(MDFTag.TYPE_OF).structureSync();
    METAMODEL.composition(instance, "parts", instance, "whole").structureSync();
    METAMODEL.register();
  }

  public final OutermostPackage pkg = new OutermostPackage(METAMODEL, UUIDFactory.createUUID(), false);

  public final SLib lib = pkg.create(SLib.class);

  public final SType base = add(lib, "types", named(pkg.create(SType.class), "base"));

  public final SType derived = add(lib, "types", named(pkg.create(SType.class), "derived"));

  public final SType other = add(lib, "types", named(pkg.create(SType.class), "other"));

  public final SInstance i = add(lib, "instances", named(pkg.create(SInstance.class), "i"));

  public final SInstance p = add(i, "parts", named(pkg.create(SInstance.class), "p"));

  public final SInstance pp = add(p, "parts", named(pkg.create(SInstance.class), "pp"));

  private StoModel() {
    derived.mdfSetValue("base", base);
    i.mdfSetValue("type", derived);
  }

  /** Starts the bundle (once) and builds the model above in a fresh package. */
  public static StoModel create() {
    RunningBundle.framework();
    return new StoModel();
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
}
