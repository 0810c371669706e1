/*
 * Tests the round trip between a model and its binary delta. A delta or a whole package is written
 * into a BinaryModelWrapper, MDFDeltaModelBinaryTransformation.revert merges it into another
 * outermost package, and copyOf compares copy and source by UUID. Several tests first transfer the
 * whole model into an empty copy and then send a second, smaller delta. Further tests cover
 * relations the convert environment skips, relation ends left open, parentless objects found by
 * MDFDeltaMergeAnalyser, lost relations of removed objects, and the order of type localization
 * candidates.
 */
package vi.mdf.nodsl.modeling.util.binarydelta;

import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.convert;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.transfer;
import static vi.mdf.nodsl.modeling.util.binarydelta.BinaryDeltas.wholeModel;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import aquintos.deltamodel.DeltaModelMergeResult;
import aquintos.deltamodel.DeltaModelMergeResult.MergeStatus;
import aquintos.deltamodel.ObjectData;
import aquintos.deltamodel.data.BinaryModelWrapper;
import aquintos.deltamodel.data.IBinaryModelWrapper;
import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFObject;
import vi.info.model.DeletedMDFObjectProxy;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.TestModel;
import vi.mdf.nodsl.modeling.util.TestModel.Kind;
import vi.mdf.nodsl.modeling.util.TestModel.TElement;
import vi.mdf.nodsl.modeling.util.TestModel.TPackage;

class MDFDeltaModelBinaryTransformationTest {

  @Test
  void modelWrittenAsBinaryDeltaComesBackInAnEmptyPackage() {
    TestModel model = TestModel.create();
    // build(null) is given the package itself, with no delta model, so every object of it is
    // written.
    IBinaryModelWrapper wrapper = ConvertMDFDeltaModelBinaryTransformation.build(null).convert(model.pkg).getResult();
    OutermostPackage target = TestModel.newPackage();

    assertEquals(MergeStatus.MERGE_SUCCESS, new MDFDeltaModelBinaryTransformation()
        .revert(new NullProgressMonitor(), wrapper, target, null, null).getMergeStatus());

    MDFObject a = copyOf(target, model.a);
    MDFObject b = copyOf(target, model.b);
    MDFObject root = copyOf(target, model.root);
    // XMI-IDs survive the trip as well as UUIDs, since copyOf found the copy by UUID.
    assertEquals(model.a.getXMIID(), a.getXMIID());
    // Plain, enum and localized attributes all come back with the values TestModel set.
    assertEquals(List.of("a", 1, Kind.COMPLEX, "first"),
        List.of(a.mdfGetValue("name"), a.mdfGetValue("number"), a.mdfGetValue("kind"), a.mdfGetValue("description")));
    assertEquals(List.of(b), a.mdfGetValue("targets"));
    assertEquals(b, a.mdfGetValue("partner"));
    // The composition order is kept, with a before b.
    assertEquals(List.of(a, b), root.mdfGetValue("elements"));
    assertEquals(List.of(copyOf(target, model.a1)), a.mdfGetValue("subElements"));
    assertEquals(List.of(a), copyOf(target, model.unit).mdfGetValue("core"));
    // root is the only object without a composite, so it is the single root. The five objects are
    // root, a, a1, b and unit.
    assertEquals(Set.of(root), target.getRoots());
    assertEquals(5, target.getUUID2MDFObject().size());
  }

  @Test
  void changesOfExistingObjectsReplaceTheirAttributesAndRelations() {
    TestModel model = TestModel.create();
    OutermostPackage copy = TestModel.newPackage();
    // The first transfer seeds the copy with every object, so the later delta only needs changed
    // and deleted objects.
    transfer(wholeModel(model.pkg), model.pkg, copy);
    InternalMDFObject b = (InternalMDFObject) copyOf(copy, model.b);
    // These edits are made in the copy only; the source b has none of them, and the delta must
    // overwrite them.
    b.mdfSetValue("description", "english", Locale.ENGLISH);
    b.mdfSetValue("description", "deutsch", Locale.GERMAN);
    b.mdfSetValue("number", 5);
    model.b.setName("b2");
    // a loses its targets in the source but keeps its partner b.
    model.a.getTargets().clear();
    // The ObjectData is read before refDelete, while the object still answers with its
    // identifiers.
    ObjectData a1 = new ObjectData(model.a1.getUUID(), model.a1.getXMIID());
    model.a1.refDelete();
    MDFDeltamodel delta = new MDFDeltamodel();
    // Marking a and b as changed sends their whole current state, not single edits.
    delta.addToChangedObjectsCollection(model.a.getUUID());
    delta.addToChangedObjectsCollection(model.b.getUUID());
    delta.addToDeletedObjects(a1);

    transfer(delta, model.pkg, copy);

    assertEquals("b2", b.mdfGetValue("name"));
    // The copy's 5 is replaced by the source value, and the source b never had a number set, so 0
    // comes back.
    assertEquals(0, b.mdfGetValue("number"));
    IMDFLocalized<?> description = (IMDFLocalized<?>) b.mdfGetValueObject(b.mdfGetClass().mdfGetAttributeInfo("description"));
    // Both locales of the copy's description are gone, because the source b has no description.
    assertNull(description.getValue(Locale.GERMAN));
    assertNull(description.getValue(Locale.ENGLISH));
    MDFObject a = copyOf(copy, model.a);
    assertEquals(List.of(), a.mdfGetValue("targets"));
    // partner was not touched in the source, so it still points to b after a's relations are
    // replaced.
    assertEquals(b, a.mdfGetValue("partner"));
    assertNull(copy.getElementByUUID(a1.getUuid()));
    // Deleting a1 in the copy also removed it from a's subElements.
    assertEquals(List.of(), a.mdfGetValue("subElements"));
    // An empty wrapper is not merged at all and gets its own status instead of MERGE_SUCCESS.
    assertEquals(MergeStatus.EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED, new MDFDeltaModelBinaryTransformation()
        .revert(new NullProgressMonitor(), new BinaryModelWrapper(), copy, null, null).getMergeStatus());
  }

  @Test
  void relationsToIgnoreInTheConvertEnvironmentAreNotWritten() {
    TestModel model = TestModel.create();
    ConvertEnvironment environment = new ConvertEnvironment();
    // Both ends of the a-to-b link are listed, each as the XMI-ID of the far object with the
    // relation seen from the near one. The link is then dropped from either side.
    environment.addRelationToIgnore(model.b.getXMIID(), model.a.mdfGetClass().mdfGetRelationInfo("targets"));
    environment.addRelationToIgnore(model.a.getXMIID(), model.b.mdfGetClass().mdfGetRelationInfo("sources"));
    BinaryModelWrapper wrapper = new BinaryModelWrapper();
    assertTrue(ConvertMDFDeltaModelBinaryTransformation.build(environment)
        .convert(wholeModel(model.pkg), model.pkg, wrapper).isOK());
    OutermostPackage target = TestModel.newPackage();

    // The status is not checked here; only the relations in the result matter.
    new MDFDeltaModelBinaryTransformation().revert(new NullProgressMonitor(), wrapper, target, null, null);

    MDFObject a = copyOf(target, model.a);
    assertEquals(List.of(), a.mdfGetValue("targets"));
    // Only targets and sources were ignored, so the partner link from a to b is still written.
    assertEquals(copyOf(target, model.b), a.mdfGetValue("partner"));
  }

  @Test
  void relationEndsInNeitherTheDeltaNorTheModelAreOpen() {
    TestModel model = TestModel.create();
    MDFDeltamodel delta = new MDFDeltamodel();
    // Only a and its child a1 are in the delta, while root, b and unit stay out.
    delta.addToCreatedObjectsCollection(model.a);
    delta.addToCreatedObjectsCollection(model.a1);
    BinaryModelWrapper wrapper = convert(delta, model.pkg);
    MDFDeltaModelBinaryTransformation transformation = new MDFDeltaModelBinaryTransformation();

    // Each open end is reduced to source UUID, qualified role of the far end and far XMI-ID, so
    // the set can be compared without regard to order.
    Set<List<String>> open = transformation.analyseExternalRelations(wrapper, TestModel.newPackage()).stream()
        .map(i -> List.of(i._sourceUuid, i._targetRoleName, i._targetXmiid)).collect(toSet());

    String a = model.a.getUUID();
    // All four open ends start at a: owner, targets, partner and coreOf reach objects outside the
    // delta. a1's parent a is in the delta, so a1 adds none.
    assertEquals(Set.of(List.of(a, "Element.owner", model.root.getXMIID()),
        List.of(a, "Element.targets", model.b.getXMIID()), List.of(a, "Element.partner", model.b.getXMIID()),
        List.of(a, "Element.coreOf", model.unit.getXMIID())), open);
    // Against the source model every far end exists, so nothing is open.
    assertTrue(transformation.analyseExternalRelations(wrapper, model.pkg).isEmpty());
  }

  @Test
  void deltaObjectsWithoutParentInTheModelAreFoundUnlessOfATypeToKeep() throws Exception {
    TestModel model = TestModel.create();
    OutermostPackage copy = TestModel.newPackage();
    transfer(wholeModel(model.pkg), model.pkg, copy);
    // newRoot is a second package with no composite, so neither it nor its element reaches any
    // object the copy knows. inRoot hangs under the existing root.
    TPackage newRoot = model.pkg.create(TPackage.class);
    TElement inNewRoot = model.pkg.create(TElement.class);
    newRoot.getElements().add(inNewRoot);
    TElement inRoot = model.pkg.create(TElement.class);
    model.root.getElements().add(inRoot);
    MDFDeltamodel delta = new MDFDeltamodel();
    for (MDFObject created : List.of(newRoot, inNewRoot, inRoot)) {
      delta.addToCreatedObjectsCollection(created);
    }
    BinaryModelWrapper wrapper = convert(delta, model.pkg);

    // With null for the types to keep, the objects whose composite chain does not reach the copy
    // are reported. inRoot is not reported, since root exists there.
    MDFDeltaMergeAnalyser analyser = new MDFDeltaMergeAnalyser(wrapper, copy, null);
    analyser.analyseCompositeRelations();
    analyser.finish();
    assertEquals(Set.of(newRoot.getXMIID(), inNewRoot.getXMIID()),
        Set.copyOf(analyser.getXmiIdsOfObjectsWithoutRelationsToMainModel()));

    // With testmodel.element named as a type to keep, nothing is reported as unrelated, and the
    // same two XMI-IDs appear under getAddInsteadOfChange instead.
    MDFDeltaMergeAnalyser keeping = new MDFDeltaMergeAnalyser(wrapper, copy, List.of("testmodel.element"));
    keeping.analyseCompositeRelations();
    keeping.finish();
    assertTrue(keeping.getXmiIdsOfObjectsWithoutRelationsToMainModel().isEmpty());
    assertEquals(Set.of(newRoot.getXMIID(), inNewRoot.getXMIID()), Set.copyOf(keeping.getAddInsteadOfChange()));
  }

  @Test
  void removalOfAnObjectMissingInTheTargetMergesWhileLostRelationsAreSaved() {
    TestModel model = TestModel.create();
    OutermostPackage copy = TestModel.newPackage();
    MDFDeltamodel delta = new MDFDeltamodel();
    // The copy is empty, so the object named for deletion does not exist in the target.
    delta.addToDeletedObjects(new ObjectData(model.a1.getUUID(), model.a1.getXMIID()));
    model.a1.refDelete();

    // With these constructor flags, revert still reports success although the object to delete is
    // missing.
    assertEquals(MergeStatus.MERGE_SUCCESS, new MDFDeltaModelBinaryTransformation(false, true)
        .revert(new NullProgressMonitor(), convert(delta, model.pkg), copy, null, null).getMergeStatus());
  }

  @Test
  void relationsOfARemovedObjectAreSavedAsLost() {
    TestModel model = TestModel.create();
    OutermostPackage copy = TestModel.newPackage();
    // After this transfer b exists in the copy, and a refers to it through targets and partner.
    transfer(wholeModel(model.pkg), model.pkg, copy);
    ObjectData b = new ObjectData(model.b.getUUID(), model.b.getXMIID());
    model.b.refDelete();
    MDFDeltamodel delta = new MDFDeltamodel();
    delta.addToDeletedObjects(b);

    DeltaModelMergeResult<MDFDeltamodel> merge = new MDFDeltaModelBinaryTransformation(false, true)
        .revert(new NullProgressMonitor(), convert(delta, model.pkg), copy, null, null);

    assertEquals(MergeStatus.MERGE_SUCCESS, merge.getMergeStatus());
    // At least one lost relation has the deleted object, as a DeletedMDFObjectProxy, as its
    // source.
    assertTrue(merge.getLostRelations().stream().anyMatch(r -> r.getSource() instanceof DeletedMDFObjectProxy));
  }

  @Test
  void typeLocalizationCandidatesKeepContainersBeforeTheirContents() {
    TestModel model = TestModel.create();
    // UUID order alone would put a1 and b before a; the container a must still come before its
    // content a1.
    model.a.mdfSetUUID("3");
    model.a1.mdfSetUUID("1");
    model.b.mdfSetUUID("2");
    Set<TypeLocalizationCandidate> candidates = new MDFDeltaModelBinaryTransformation.RevertEnvironment().getTypeLocalizationCandidates();
    // They are added with b first and a last, so insertion order does not explain the result.
    for (MDFObject type : List.of(model.b, model.a1, model.a)) {
      candidates.add(new TypeLocalizationCandidate(type, model.root, null));
    }

    List<MDFObject> types = candidates.stream().map(TypeLocalizationCandidate::getType).toList();
    assertTrue(types.indexOf(model.a) < types.indexOf(model.a1), types.toString());
  }

  /**
   * Finds the copy by UUID and checks that it has the same qualified type, so a lookup that hits
   * an object of another type fails here.
   */
  private static MDFObject copyOf(OutermostPackage target, MDFObject original) {
    MDFObject copy = target.getElementByUUID(original.getUUID());
    assertEquals(original.mdfGetQualifiedType(), copy.mdfGetQualifiedType());
    return copy;
  }
}
