/*
 * Tests ReplacedArtifactsCheckoutStateHandler and TypeOfChainCalculator on a metamodel in which
 * elements can type each other and reuse units gather a core. The first test copies a model to a
 * temporary package and marks the copied type as a newer revision. ReuseUnitHelper then writes the
 * replacement into a delta, which is reverted into the model. The replacement sets and lost
 * relations are handed to the handler, which must check out the instance of the replaced type. The
 * second test checks that only artifacts whose type-of chain reaches a given type count as its
 * instances.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.convert;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.transfer;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.wholeModel;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import aquintos.deltamodel.DeltaModelMergeResult;
import aquintos.uuid.UUIDFactory;
import host.model.MetaClass;
import host.model.MetaModel;
import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;
import ru.novosoft.mdf.ext.MDFReuseUnit;
import ru.novosoft.mdf.ext.MDFTag;
import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltaModelBinaryTransformation;
import vi.mdf.nodsl.modeling.util.binarydelta.MDFDeltamodel;

class ReplacedArtifactsCheckoutStateHandlerTest {

  /** Libraries of elements, an element typed by another one, reuse units with a core. */
  private static final MetaModel TYPED = new MetaModel("typedunits", "1.0", null);

  static {
    MetaClass library = TYPED.addClass("Library", null, null);
    MetaClass element = TYPED.addClass("Element", null, null);
    element.attribute("name", MDFPrimitiveType.STRING);
    MetaClass unit = TYPED.addClass("Unit", null, null).reuseUnit();
    TYPED.composition(library, "elements", element, "owner");
    TYPED.composition(library, "units", unit, "unitOwner");
    TYPED.association(element, "type", 1, element, "typed", -1).tag(MDFTag.TYPE_OF);
    TYPED.association(unit, "core", -1, element, "coreOf", -1).tag(MDFTag.RU_CORE_AGGREGATION);
    // The metamodel is registered once when the class loads, before either test builds a package
    // from it.
    TYPED.register();
  }

  @Test
  void checkedInInstancesOfATypeReplacedByItsDeliveredRevisionAreCheckedOut() {
    RunningBundle.framework();
    OutermostPackage pkg = new OutermostPackage(TYPED, UUIDFactory.createUUID(), false);
    MDFObject library = pkg.getModelBridge().createMDFObjectByName("Library");
    MDFObject type = add(library, "elements", "Element");
    MDFObject instance = add(library, "elements", "Element");
    MDFReuseUnit unit = (MDFReuseUnit) add(library, "units", "Unit");
    instance.mdfSetValue("type", type);
    unit.mdfGetReuseUnitCore().add(type);
    // Every object gets a fresh UUID ending in ~1, so the copy of the type can later become the
    // next revision by swapping that suffix for ~2; the values are copied to a list first because
    // changing a UUID can change the map being iterated.
    for (MDFObject object : List.copyOf(pkg.getUUID2MDFObject().values())) {
      object.mdfSetUUID(UUIDFactory.createUUID() + "~1");
    }
    // The instance starts checked in; only the final assertion shows it checked out.
    instance.setCheckoutStatus(false);
    OutermostPackage temp = new OutermostPackage(TYPED, UUIDFactory.createUUID(), false);
    // The whole model is copied into temp with the same XMI ids, which is how the delivered type
    // and unit are found again below.
    transfer(wholeModel(pkg), pkg, temp);
    MDFObject delivered = temp.getElementByXmiId(type.getXMIID());
    // The delivered type is detached from its library and given the ~2 revision of the same UUID,
    // so it is a newer revision of the type held in pkg.
    delivered.mdfSetValue("owner", null);
    delivered.mdfSetUUID(type.getUUID().replace("~1", "~2"));
    MDFDeltamodel delta = new MDFDeltamodel();
    // The XMI ids of temp's roots go into the error info together with the delivered type.
    Set<String> tempRoots = temp.getRoots().stream().map(MDFObject::getXMIID).collect(Collectors.toSet());
    // ReuseUnitHelper compares the unit with its copy in temp and records the replacement of the
    // type in delta; it must report OK before the delta is used.
    assertTrue(new ReuseUnitHelper(new MDFDeltaModelReplaceTransformation(pkg), new NoReuseUnitService())
        .handleReuseUnitTree(unit, (MDFReuseUnit) temp.getElementByXmiId(unit.getXMIID()), delta,
            OpenAssociationCalculator.calculateOpenAssociations(unit), new HashMap<>(), true, false,
            new TempModelArtifactMappingErrorInfo(delivered.getXMIID(), tempRoots)).isOK());
    // Reverting the converted delta into pkg applies the replacement and fills the
    // transformation's replaced-artifact sets, which the handler reads afterwards.
    MDFDeltaModelBinaryTransformation transformation = new MDFDeltaModelBinaryTransformation(false, true);
    DeltaModelMergeResult<MDFDeltamodel> merge = transformation.revert(new NullProgressMonitor(),
        convert(delta, temp), pkg, null, null);
    // Applying the delta alone leaves the instance checked in.
    assertFalse(instance.mdfIsCheckedOut());

    // The handler gets the three replaced-artifact collections from the transformation and the
    // lost relations from the merge result.
    new ReplacedArtifactsCheckoutStateHandler().handleArtifactsToCheckoutFromDeletedAndReplacedArtifacts(pkg,
        transformation.getArtifactsReplaced(), transformation.getArtifactsReplacedNew(),
        transformation.getReplacedArtifacts(), merge.getLostRelations());

    // The type is the one artifact recorded as replaced.
    assertEquals(Set.of(type), transformation.getArtifactsReplaced());
    // The instance is typed by the replaced type, so the handler has checked it out.
    assertTrue(instance.mdfIsCheckedOut());
  }

  @Test
  void onlyArtifactsWhoseTypeOfChainReachesTheTypeAreItsInstances() {
    RunningBundle.framework();
    OutermostPackage pkg = new OutermostPackage(TYPED, UUIDFactory.createUUID(), false);
    MDFObject library = pkg.getModelBridge().createMDFObjectByName("Library");
    MDFObject type = add(library, "elements", "Element");
    MDFObject otherType = add(library, "elements", "Element");
    MDFObject viaOther = add(library, "elements", "Element");
    MDFObject typedByViaOther = add(library, "elements", "Element");
    MDFReuseUnit unit = (MDFReuseUnit) add(library, "units", "Unit");
    viaOther.mdfSetValue("type", otherType);
    typedByViaOther.mdfSetValue("type", viaOther);
    unit.mdfGetReuseUnitCore().addAll(List.of(viaOther, typedByViaOther));

    // Before otherType is typed by type, no type-of chain from the core reaches type, so the
    // result is empty.
    assertTrue(TypeOfChainCalculator.findInstancesOfTypeInReuseUnit(type, unit).isEmpty());
    otherType.mdfSetValue("type", type);
    // With otherType typed by type, viaOther reaches type in two steps and typedByViaOther in
    // three, so both core members count; type and otherType are not in the core and are not
    // returned.
    assertEquals(Set.of(viaOther, typedByViaOther),
        TypeOfChainCalculator.findInstancesOfTypeInReuseUnit(type, unit).flattenedValues().collect(Collectors.toSet()));
  }

  @SuppressWarnings("unchecked")
  private static MDFObject add(MDFObject parent, String role, String className) {
    MDFObject child = parent.mdfGetOutermostPackage().getModelBridge().createMDFObjectByName(className);
    ((List<MDFObject>) parent.mdfGetValue(role)).add(child);
    return child;
  }
}
