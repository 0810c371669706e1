package vi.mdf.nodsl.modeling.util;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * Shared test helper for the reuse checks and reuse containers: builds reuses on {@link TestModel}
 * (through the in-memory repository's reuse containers) and summarizes what a check found.
 */
public final class Reuses {

  private Reuses() {
  }

  /** The live list of the object's multi-valued feature. */
  @SuppressWarnings("unchecked")
  public static List<MDFObject> list(MDFObject object, String role) {
    return (List<MDFObject>) object.mdfGetValue(role);
  }

  /** A new element of the name among the parent's subElements. */
  public static MDFObject child(TestModel model, MDFObject parent, String name) {
    TestModel.TElement child = model.pkg.create(TestModel.TElement.class);
    child.setName(name);
    list(parent, "subElements").add(child);
    return child;
  }

  /**
   * Gives a a second child x with a1.partner = x, then reuses a under the root; in the reuse a1 is
   * renamed "changed" and has no partner, and there is a child y more.
   *
   * @return the reuse of a
   */
  public static MDFObject divergedReuse(TestModel model) {
    MDFObject x = child(model, model.a, "x");
    model.a1.mdfSetValue("partner", x);
    MDFObject reuse = model.pkg.reuse(model.a, model.root);
    list(reuse, "subElements").get(0).mdfSetValue("name", "changed");
    list(reuse, "subElements").get(0).mdfSetValue("partner", null);
    child(model, reuse, "y");
    return reuse;
  }

  /**
   * Reuses a1 in a (a1 with LRS 0, its reuse with LRS 1), then a in the root (LRS 1), which reuses
   * both a1 containers in it.
   *
   * @return the copies of a1 and its reuse in the reuse of a
   */
  public static List<MDFObject> nestedReuses(TestModel model) {
    model.pkg.reuse(model.a1, model.a);
    return list(model.pkg.reuse(model.a, model.root), "subElements");
  }

  /** "name type role" of every inconsistency (name of the reuse checked). */
  public static Set<String> summary(ReuseInconsistentInformation info) {
    Set<String> summary = new TreeSet<>();
    info.getInconsistencies().flattenedValues().forEach(
        i -> summary.add(i.getReuseToCheck().mdfGetName() + " " + i.getType() + " " + i.getRoleName()));
    return summary;
  }
}
