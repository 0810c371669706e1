/*
 * Checks what OpenAssociationCalculator reports for a subtree: which artifacts it gathers, which
 * relations leave it (external, with a composite flag and a lost-type-instance flag) and which
 * stay inside (internal). The first test uses the shared TestModel reuse unit. The second builds a
 * small metamodel of libraries, types and instances so that a type-of end can be tested. Both look
 * results up by source XMI id, target XMI id and role name.
 */
package vi.mdf.nodsl.modeling.util.binarydelta.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import aquintos.uuid.UUIDFactory;
import host.model.MetaClass;
import host.model.MetaModel;
import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFTag;
import vi.mdf.nodsl.modeling.util.TestModel;

class OpenAssociationCalculatorTest {

  /** Libraries holding types and instances; an instance's "type" end is a type-of end. */
  private static final MetaModel TYPES = new MetaModel("openassociations", "1.0", null);

  static {
    MetaClass library = TYPES.addClass("Library", null, null);
    MetaClass type = TYPES.addClass("Type", null, null);
    MetaClass instance = TYPES.addClass("Instance", null, null);
    TYPES.composition(library, "types", type, "typeOwner");
    TYPES.composition(library, "instances", instance, "instanceOwner");
    // The TYPE_OF tag on the end from instance to type is what the second test relies on: that end
    // must show up neither as an external nor as an internal association.
    TYPES.association(instance, "type", 1, type, "typed", -1).tag(MDFTag.TYPE_OF);
  }

  @Test
  void closureOfAReuseUnitTakesItsCoreAndReportsTheRelationsLeavingIt() {
    TestModel model = TestModel.create();

    OpenAssociationCalculationResult result = OpenAssociationCalculator.calculateOpenAssociations(model.unit);

    // The closure of the unit holds exactly the unit, a and a1; root and b lie outside, which is
    // why the relations to them below are external.
    assertEquals(Set.of(model.unit, model.a, model.a1), OpenAssociationCalculator.getRelevantArtifacts(model.unit));
    String a = model.a.getXMIID();
    String root = model.root.getXMIID();
    // Ownership by an element outside the closure is reported as a composite external relation,
    // while a plain reference such as targets is not composite.
    assertTrue(result.getExternalAssociation(a, root, "Element.owner").isComposite());
    assertFalse(result.getExternalAssociation(a, model.b.getXMIID(), "Element.targets").isComposite());
    assertTrue(result.getExternalAssociation(model.unit.getXMIID(), root, "Unit.unitOwner").isComposite());
    // Three relations leave a, counted by its source XMI id; owner and targets are two of them.
    assertEquals(3, result.getOpenExternalAssociationsForSourceXmiid(a).size());
    // The core relation from a back to the unit stays internal, and its target is recorded by the
    // unit's UUID.
    assertEquals(model.unit.getUUID(), result.getInternalAssociation(a, model.unit.getXMIID(), "Element.coreOf")._targetUuid);
  }

  @Test
  void typeOfEndsAreLeftOutAndInstancesInsideAreLostTypeInstances() {
    TestModel.create();
    OutermostPackage pkg = new OutermostPackage(TYPES, UUIDFactory.createUUID(), false);
    MDFObject library = pkg.getModelBridge().createMDFObjectByName("Library");
    MDFObject type = add(library, "types", "Type");
    MDFObject inside = add(library, "instances", "Instance");
    MDFObject outside = add(pkg.getModelBridge().createMDFObjectByName("Library"), "instances", "Instance");
    inside.mdfSetValue("type", type);
    outside.mdfSetValue("type", type);

    // The closure starts at library, so type and inside are within it and outside, owned by a
    // second library, is not.
    OpenAssociationCalculationResult result = OpenAssociationCalculator.calculateOpenAssociations(library);

    // The reverse end typed, from the type to an instance inside the closure, is flagged as a
    // potential lost type instance; the same end to the instance in the other library is external
    // but not flagged.
    assertTrue(result.getExternalAssociation(type.getXMIID(), inside.getXMIID(), "Type.typed").isPotentialLostTypeInstance());
    assertFalse(result.getExternalAssociation(type.getXMIID(), outside.getXMIID(), "Type.typed").isPotentialLostTypeInstance());
    // The TYPE_OF end itself is left out of both maps, so both lookups return null.
    assertNull(result.getExternalAssociation(inside.getXMIID(), type.getXMIID(), "Instance.type"));
    assertNull(result.getInternalAssociation(inside.getXMIID(), type.getXMIID(), "Instance.type"));
  }

  @SuppressWarnings("unchecked")
  private static MDFObject add(MDFObject parent, String role, String className) {
    MDFObject child = parent.mdfGetOutermostPackage().getModelBridge().createMDFObjectByName(className);
    ((List<MDFObject>) parent.mdfGetValue(role)).add(child);
    return child;
  }
}
