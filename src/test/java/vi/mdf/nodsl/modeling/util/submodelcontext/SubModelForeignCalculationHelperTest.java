/*
 * Drives SubModelForeignCalculationHelper over a small metamodel with its own sub-model knowledge
 * and reads back the IsSubModelForeign marker attributes it writes. A relation change names a
 * source element and a relation. The helper sets that relation's marker true when a target lies in
 * an upstream sub model of the source's sub model, as e1 uses e0 in sm0. Composite changes name
 * moved elements, whose markers are worked out again from their new place. The test also checks
 * how MDFSubModelContextChecker finds the nearest enclosing context.
 */
package vi.mdf.nodsl.modeling.util.submodelcontext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import aquintos.mdf.mmregistry.ISubModelContextKnowledge;
import aquintos.uuid.UUIDFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.model.MetaClass;
import host.model.MetaModel;
import host.model.MetaReference;
import host.model.OutermostPackage;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFMarkerAttributeInfo;
import ru.novosoft.mdf.impl.MDFRelationInfo;
import ru.novosoft.mdf.impl.MarkerIdentifier;

import vi.mdf.nodsl.modeling.util.RunningBundle;

/**
 * Sub models hold elements; a sub model names its upstream sub models. An element's "uses"
 * (many) and "partner" (one) relations carry an IsSubModelForeign marker, "links" carries none.
 * sm1 builds on sm0; sm2 stands alone. e1 (in sm1) uses e0 (in sm0) and e1b (in sm1).
 */
class SubModelForeignCalculationHelperTest {

  public interface SmSubModel extends MDFObject {
  }

  public interface SmElement extends MDFObject {
  }

  private static final MetaModel METAMODEL = new MetaModel("submodelmodel", "1.0", null);

  /**
   * Kept as statics so the tests can build RelationChange entries for each relation.
   */
  private static final MDFRelationInfo USES;

  private static final MDFRelationInfo PARTNER;

  private static final MDFRelationInfo LINKS;

  static {
    MetaClass subModel = METAMODEL.addClass("SubModel", SmSubModel.class, null);
    MetaClass element = METAMODEL.addClass("Element", SmElement.class, null);
    METAMODEL.composition(subModel, "elements", element, "subModel");
    METAMODEL.composition(element, "children", element, "parent");
    METAMODEL.association(subModel, "upstreams", -1, subModel, "downstreams", -1);
    MetaReference uses = METAMODEL.association(element, "uses", -1, element, "usedBy", -1);
    MetaReference partner = METAMODEL.association(element, "partner", 1, element, "partnerOf", -1);
    LINKS = METAMODEL.association(element, "links", -1, element, "linkedBy", -1);
    // Each marked relation gets an attribute named after it with IsSubModelForeign appended, for
    // example usesIsSubModelForeign, which the tests read back by that name.
    for (MetaReference reference : List.of(uses, partner)) {
      element.addAttribute(new MDFMarkerAttributeInfo("Element", reference.getName() + "IsSubModelForeign", null,
          new MarkerIdentifier("IsSubModelForeign"), reference), null);
    }
    USES = uses;
    PARTNER = partner;
    // Installs the knowledge that tells which sub model an element belongs to and which sub models
    // lie upstream of it.
    METAMODEL.setSubModelContextKnowledge(new SubModels());
    METAMODEL.register();
  }

  private OutermostPackage pkg;

  private SmSubModel sm0, sm1, sm2;

  private SmElement e0, e1, e1b, e2;

  @BeforeEach
  void buildModel() {
    // Runs before each model is built so that the package is created inside a running framework.
    RunningBundle.framework();
    pkg = new OutermostPackage(METAMODEL, UUIDFactory.createUUID(), false);
    sm0 = pkg.create(SmSubModel.class);
    sm1 = pkg.create(SmSubModel.class);
    sm2 = pkg.create(SmSubModel.class);
    // sm1 names sm0 as upstream, and sm2 names none, so nothing e2 points at can be upstream of
    // it.
    sm1.mdfSetValue("upstreams", List.of(sm0));
    e0 = element(sm0);
    e1 = element(sm1);
    e1b = element(sm1);
    e2 = element(sm2);
  }

  @Test
  void marksWhetherAChangedRelationReachesAnUpstreamSubModel() {
    e1.mdfSetValue("uses", List.of(e0, e1b));
    e1.mdfSetValue("partner", e2);
    // links has no marker attribute; its change is in the list to show that the helper accepts a
    // relation without one.
    e1.mdfSetValue("links", List.of(e0));

    new SubModelForeignCalculationHelper().calculateForRelationChanges(List.of(new RelationChange(e1, USES),
        new RelationChange(e1, PARTNER), new RelationChange(e1, LINKS)), Set.of(), pkg);

    // e0 lies in sm0, upstream of e1's sm1, so one foreign target among the uses is enough to make
    // the marker true.
    assertEquals(true, e1.mdfGetValue("usesIsSubModelForeign"));
    // e2 lies in sm2, which is not upstream of sm1, so partner stays false.
    assertEquals(false, e1.mdfGetValue("partnerIsSubModelForeign"));
  }

  @Test
  void sourcesWithoutUpstreamsOrRemovedAreLeftAloneAndMovedSubtreesAreRecalculated() {
    e2.mdfSetValue("uses", List.of(e0));
    // Preset to true; since sm2 has no upstreams the helper leaves the value as it stands, as the
    // later assertion shows.
    e2.mdfSetValue("usesIsSubModelForeign", Boolean.TRUE);
    SmElement removed = element(sm1);
    removed.mdfSetValue("uses", List.of(e0));
    // Deleted before the run, so this change names a source that is no longer in the model and is
    // expected to be skipped without failing.
    removed.refDelete();
    new SubModelForeignCalculationHelper().calculateForRelationChanges(List.of(new RelationChange(e2, USES),
        new RelationChange(removed, USES)), Set.of(), pkg);
    assertEquals(true, e2.mdfGetValue("usesIsSubModelForeign"));

    // e2 moves into sm1 below e1: its subtree is recalculated from the composite change
    SmElement child = element(e2);
    child.mdfSetValue("partner", e0);
    // Reset to false so that the true read after the run can only come from the recalculation.
    e2.mdfSetValue("usesIsSubModelForeign", Boolean.FALSE);
    // Moving e2 under e1 puts e2 and its child into sm1, whose upstream sm0 holds e0, which both
    // of them point at.
    e1.mdfSetValue("children", List.of(e2));
    // No relation changes are given; only the set of moved elements, e2 and its child, drives this
    // run.
    new SubModelForeignCalculationHelper().calculateForRelationChanges(List.of(), Set.of(e2, child), pkg);
    assertEquals(true, e2.mdfGetValue("usesIsSubModelForeign"));
    assertEquals(true, child.mdfGetValue("partnerIsSubModelForeign"));
  }

  @Test
  void theContextCheckerFindsTheNearestEnclosingContext() {
    SmElement below = element(e1);
    // The checker knows only sm1 and e1 as contexts; below is an element nested in e1.
    MDFSubModelContextChecker checker = new MDFSubModelContextChecker(Set.of(sm1, e1));

    // The search starts above the object itself: below finds e1, e1 finds sm1, and sm1 finds
    // nothing above it.
    assertSame(e1, checker.findSubModelContext(below));
    assertSame(sm1, checker.findSubModelContext(e1));
    assertNull(checker.findSubModelContext(sm1));
    // e0 sits in sm0, which is not in the context set, so it has no context.
    assertNull(checker.findSubModelContext(e0));
  }

  @SuppressWarnings("unchecked")
  private SmElement element(MDFObject parent) {
    SmElement element = pkg.create(SmElement.class);
    ((List<MDFObject>) parent.mdfGetValue(parent instanceof SmSubModel ? "elements" : "children")).add(element);
    return element;
  }

  /** The metamodel's sub-model knowledge: a sub model is a context root; upstreams follow "upstreams". */
  private static final class SubModels implements ISubModelContextKnowledge {

    @Override
    public MDFObject getSubModelContextRoot(MDFObject mdfObject) {
      // Takes the first sub model on the object's path toward the root, or null for a null object
      // or for one under no sub model.
      return mdfObject == null ? null : mdfObject.pathToRoot().filter(this::isSubModelContextRoot).findFirst().orElse(null);
    }

    @Override
    public boolean isSubModelContextRoot(MDFObject mdfObject) {
      return mdfObject instanceof SmSubModel;
    }

    @Override
    public boolean isInCommonModelArea(MDFObject mdfObject) {
      return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<MDFObject> collectUpstreams(MDFObject contextRoot, int depth) {
      // Breadth-first walk over upstreams in which the set both collects results in visit order
      // and blocks repeat visits, so cycles end. For sm1 it collects sm0 and then finds that sm0
      // has none.
      Set<MDFObject> upstreams = new LinkedHashSet<>();
      List<MDFObject> toVisit = new ArrayList<>(List.of(contextRoot));
      while (!toVisit.isEmpty()) {
        // remove(0) takes the oldest entry first, which is what makes the walk breadth-first.
        for (MDFObject upstream : (List<MDFObject>) toVisit.remove(0).mdfGetValue("upstreams")) {
          if (upstreams.add(upstream)) {
            toVisit.add(upstream);
          }
        }
      }
      return upstreams;
    }

    @Override
    public <T extends MDFObject> Iterable<T> collectAllOfType(Class<T> type, MDFObject root, boolean useUpstream,
        boolean preferLocal, Predicate<? super T> filter) {
      throw new UnsupportedOperationException();
    }

    @Override
    public <T extends MDFObject> Iterable<T> collectAllOfClass(Class<T> type, MDFObject root, boolean useUpstream,
        boolean preferLocal, Predicate<? super T> filter) {
      throw new UnsupportedOperationException();
    }
  }
}
