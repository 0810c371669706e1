/*
 * Tests ModifiableUtils with a small metamodel, registered in a static initializer, and a
 * modifiable checker contributed to the platform extension registry. Before all tests, the
 * framework is started, the contribution is added once per JVM, and the utility's cached checker
 * map is cleared by reflection. Before each test, a fresh package holds box, a nested box other, a
 * part in box and a target part in other. FlagChecker derives states from checkout, lock, write
 * access and read-only flags. The tests check how ModifiableUtils turns these into answers for
 * attributes, relations and missing locks.
 */
package vi.mdf.nodsl.modeling.util.modification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aquintos.mdf.modification.IModifiableChecker;
import aquintos.mdf.modification.ModifiableObjectWrapper;
import aquintos.mdf.modification.ModifiableState;
import aquintos.uuid.UUIDFactory;

import com.elredor.generalStore.model.GMDObject;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AttributeKindEnum;

import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.model.MetaClass;
import host.model.MetaModel;
import host.model.OutermostPackage;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;

import vi.mdf.nodsl.modeling.util.MDFLegacyUtilActivator;
import vi.mdf.nodsl.modeling.util.RunningBundle;

/**
 * A metamodel plugin contributes its modifiable checker at the extension point isModifyableChecker
 * (as the tool's metamodel plugins do in their plugin.xml). Its parts have a name, a "fixed" name
 * the metamodel never lets change, and a configuration attribute; parts in a box link to parts.
 */
class ModifiableUtilsTest {

  /**
   * Types the metamodel binds its Box and Part classes to, so pkg.create can build them.
   */
  public interface EBox extends MDFObject {
  }

  public interface EPart extends MDFObject {
  }

  /**
   * The metamodel is named "ModifiableModel", and the contribution below refers to it in lower
   * case as "modifiablemodel".
   */
  private static final MetaModel METAMODEL = new MetaModel("ModifiableModel", "1.0", null);

  static {
    MetaClass box = METAMODEL.addClass("Box", EBox.class, null);
    MetaClass part = METAMODEL.addClass("Part", EPart.class, null);
    part.attribute("name", MDFPrimitiveType.STRING);
    part.attribute("fixed", MDFPrimitiveType.STRING);
    // config is declared as a configuration attribute, unlike name and fixed.
    part.attribute("config", String.class, MDFPrimitiveType.STRING, AttributeKindEnum.CONFIGURATION_ATTRIBUTE, null);
    METAMODEL.composition(box, "parts", part, "box");
    METAMODEL.composition(box, "boxes", box, "parentBox");
    // links joins parts with parts as an association, while parts and boxes are compositions.
    METAMODEL.association(part, "links", -1, part, "linkedBy", -1);
    // Registration runs once, when the class loads, before any test builds a package.
    METAMODEL.register();
  }

  /**
   * Set under the class lock in contributeChecker, so the extension is added at most once, even if
   * the setup runs again.
   */
  private static boolean _contributed;

  private OutermostPackage pkg;

  private EBox box, other;

  private EPart part, target;

  /**
   * Contributes the metamodel's checker, as its plugin would at start-up. ModifiableUtils reads the
   * extension point once per JVM and keeps what it found, so its cache is dropped: the contribution
   * counts even when another test has looked up a checker before.
   */
  @BeforeAll
  static synchronized void contributeChecker() throws Exception {
    RunningBundle.framework();
    // Only the first call adds the contribution, while the cache below is cleared on every call.
    if (!_contributed) {
      _contributed = true;
      IExtensionRegistry registry = Platform.getExtensionRegistry();
      // The extension names FlagChecker for the metamodel "modifiablemodel" at this plugin's
      // isModifyableChecker point.
      String contribution = "<?xml version=\"1.0\"?><plugin><extension point=\"" + MDFLegacyUtilActivator.PLUGIN_ID
          + ".isModifyableChecker\"><isModifyableChecker metaModelName=\"modifiablemodel\" class=\""
          + FlagChecker.class.getName() + "\"/></extension></plugin>";
      // addContribution gets the running test bundle as contributor and the registry's temporary
      // user token, read through its implementation class.
      registry.addContribution(new ByteArrayInputStream(contribution.getBytes(StandardCharsets.UTF_8)),
          ContributorFactoryOSGi.createContributor(RunningBundle.bundle()), false, "modifiablemodel", null,
          ((ExtensionRegistry) registry).getTemporaryUserToken());
    }
    // The map field is private, so it is opened by reflection and set to null.
    Field checkers = ModifiableUtils.class.getDeclaredField("_metaModelToModifyableCheckerMap");
    checkers.setAccessible(true);
    checkers.set(null, null);
  }

  @BeforeEach
  void buildModel() {
    // Each test gets a new package with a fresh UUID, so objects and flags do not carry over
    // between tests.
    pkg = new OutermostPackage(METAMODEL, UUIDFactory.createUUID(), false);
    box = pkg.create(EBox.class);
    other = add(box, "boxes", pkg.create(EBox.class));
    part = add(box, "parts", pkg.create(EPart.class));
    // target lies in other, which lies in box, so box is the common parent of part and target.
    target = add(other, "parts", pkg.create(EPart.class));
  }

  @Test
  void theContributedMetamodelCheckerDecidesTheStatesOfAttributes() {
    ((GMDObject) part).setLockStatus(true);

    // The checker is found through part's metamodel name.
    assertInstanceOf(FlagChecker.class, ModifiableUtils.getModifyableChecker(part));
    // All four states are present: part starts checked out, was locked just above, has write
    // access and is not read-only.
    assertEquals(EnumSet.of(ModifiableState.CHECKED_OUT, ModifiableState.LOCKED, ModifiableState.WRITE_ACCESS,
        ModifiableState.CHANGEABLE), ModifiableUtils.getModifiableState(part, "name"));
    assertTrue(ModifiableUtils.isAttributeChangeable(part, "name"));
    // part has the same states as for name, but the checker's metamodel-feature answer differs
    // only for fixed.
    assertFalse(ModifiableUtils.isAttributeChangeable(part, "fixed"));

    // a checked-in object: its element attributes are not editable at all
    part.setCheckoutStatus(false);
    assertEquals(ModifiableState.EDITABLE_NOTHING, ModifiableUtils.getModifiableState(part, "name"));
    assertFalse(ModifiableUtils.isAttributeChangeable(part, "name"));
    // An unknown attribute of a checked-in object gets the same answer.
    assertEquals(ModifiableState.EDITABLE_NOTHING, ModifiableUtils.getModifiableState(part, "unknown"));
    part.refDelete();
    // A deleted object's attribute is not changeable either.
    assertFalse(ModifiableUtils.isAttributeChangeable(part, "name"));
  }

  @Test
  void relationsNeedACheckedOutCommonParentAndChildRelationsACheckedOutParent() {
    // part and target both lie under the checked-out box, so linking them is allowed.
    assertTrue(ModifiableUtils.isRelationChangeable(part, "links", target));
    assertTrue(ModifiableUtils.isChildRelationChangeable(box, "parts"));
    // links is an association, not a containment role, and it is refused as a child relation.
    assertFalse(ModifiableUtils.isChildRelationChangeable(part, "links"));

    // Checking box in refuses the link and box's own child relation, while other, still checked
    // out, can still take parts.
    box.setCheckoutStatus(false);
    assertFalse(ModifiableUtils.isRelationChangeable(part, "links", target));
    assertFalse(ModifiableUtils.isChildRelationChangeable(box, "parts"));
    assertTrue(ModifiableUtils.isChildRelationChangeable(other, "parts"));
  }

  @Test
  void missingStatesAreTheRequiredOnesTheObjectsLack() {
    // part is checked in, while target stays checked out but is not locked.
    part.setCheckoutStatus(false);
    Map<ModifiableObjectWrapper, Set<ModifiableState>> required = Map.of(
        new ModifiableObjectWrapper(part, "name"), EnumSet.of(ModifiableState.CHECKED_OUT, ModifiableState.WRITE_ACCESS),
        new ModifiableObjectWrapper(target, "name"), EnumSet.of(ModifiableState.CHECKED_OUT, ModifiableState.LOCKED),
        new ModifiableObjectWrapper(target, "config"), EnumSet.of(ModifiableState.WRITE_ACCESS));

    // part lacks both of its required states and target's name lacks only LOCKED, while target's
    // config lacks nothing and so has no entry.
    assertEquals(Map.of(new ModifiableObjectWrapper(part, "name"), EnumSet.of(ModifiableState.CHECKED_OUT,
        ModifiableState.WRITE_ACCESS), new ModifiableObjectWrapper(target, "name"), EnumSet.of(ModifiableState.LOCKED)),
        ModifiableUtils.getMissingModifiableStatesForLock(required));
  }

  @Test
  void withoutDiagramCheckerTheMetamodelCheckerDecidesTheStatesOfObjects() {
    part.setCheckoutStatus(false);
    // Without an attribute name, the object-level check runs, and the checked-in part lacks
    // CHECKED_OUT.
    assertFalse(ModifiableUtils.getModifiableState(part, null).contains(ModifiableState.CHECKED_OUT));
  }

  @SuppressWarnings("unchecked")
  private static <T extends MDFObject> T add(MDFObject parent, String role, T child) {
    ((List<MDFObject>) parent.mdfGetValue(role)).add(child);
    return child;
  }

  /** The metamodel's checker: the states come from the object's flags; "fixed" never changes. */
  public static final class FlagChecker implements IModifiableChecker {

    @Override
    public Set<ModifiableState> getRefObjectModifiableState(MDFObject mdfObject) {
      // Object level: write access is that of the whole object.
      return states(mdfObject, mdfObject.hasWriteAccess());
    }

    @Override
    public Set<ModifiableState> getRefObjectModifiableState(MDFObject mdfObject, String attributeName) {
      // Attribute level: write access is that of the named attribute only.
      return states(mdfObject, mdfObject.hasWriteAccess(attributeName));
    }

    @Override
    public Set<ModifiableState> getRefObjectModifiableState(ModifiableObjectWrapper wrapper) {
      // Every wrapper gets write access and changeable, with no checkout or lock state.
      return EnumSet.of(ModifiableState.WRITE_ACCESS, ModifiableState.CHANGEABLE);
    }

    @Override
    public IModifiableChecker getModifiableCheckerWithoutLockChecks() {
      // Returns itself, so checks without locks give the same answers.
      return this;
    }

    @Override
    public boolean isRefObjectReadOnlyByMetamodelFeature(MDFObject mdfObject, String attributeName) {
      // Returns false only for fixed and true for every other name, so this answer is where fixed
      // differs from name.
      return !"fixed".equals(attributeName);
    }

    /**
     * Each state is added independently from one flag, so an object with none of them gets an
     * empty set.
     */
    private static Set<ModifiableState> states(MDFObject object, boolean writeAccess) {
      EnumSet<ModifiableState> states = EnumSet.noneOf(ModifiableState.class);
      if (object.mdfIsCheckedOut()) {
        states.add(ModifiableState.CHECKED_OUT);
      }
      if (object.refIsLockedByCurrentUser()) {
        states.add(ModifiableState.LOCKED);
      }
      if (writeAccess) {
        states.add(ModifiableState.WRITE_ACCESS);
      }
      if (!object.mdfIsReadOnlyArtifact()) {
        states.add(ModifiableState.CHANGEABLE);
      }
      return states;
    }
  }
}
