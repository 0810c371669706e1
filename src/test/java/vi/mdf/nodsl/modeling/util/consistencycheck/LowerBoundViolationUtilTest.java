/*
 * Builds a metamodel with lower bounds: an owner needs an item, an item needs one link and two
 * friends. It checks when LowerBoundViolationUtil reports a relation below its bound and reads the
 * current cardinality. It also checks that a link replaced by a proxy is no violation and that a
 * deleted object is no longer checked.
 */
package vi.mdf.nodsl.modeling.util.consistencycheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import aquintos.uuid.UUIDFactory;
import host.model.MetaClass;
import host.model.MetaModel;
import host.model.MetaReference;
import host.model.OutermostPackage;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.RunningBundle;

class LowerBoundViolationUtilTest {

  public interface TOwner extends MDFObject {
  }

  public interface TItem extends MDFObject {
  }

  /** An owner needs an item; an item needs one link and two friends. */
  private static final MetaModel BOUNDS = new MetaModel("lowerbounds", "1.0", null);

  /**
   * The references are kept so the tests can hand them to the util.
   */
  private static final MetaReference ITEMS;

  private static final MetaReference LINK;

  private static final MetaReference FRIENDS;

  static {
    MetaClass owner = BOUNDS.addClass("Owner", TOwner.class, null);
    MetaClass item = BOUNDS.addClass("Item", TItem.class, null);
    ITEMS = BOUNDS.composition(owner, "items", item, "owner");
    LINK = BOUNDS.association(item, "link", 1, item, "linkedBy", -1);
    FRIENDS = BOUNDS.association(item, "friends", -1, item, "friendOf", -1);
    // Lower bounds: items 1, link 1, friends 2.
    BOUNDS.multiplicity(ITEMS, 1, false).multiplicity(LINK, 1, false).multiplicity(FRIENDS, 2, false).register();
  }

  /**
   * Set at the start of each test before item is used.
   */
  private OutermostPackage _pkg;

  @BeforeAll
  static void start() {
    RunningBundle.framework();
  }

  @SuppressWarnings("unchecked")
  private MDFObject item(MDFObject owner) {
    TItem item = _pkg.create(TItem.class);
    ((List<MDFObject>) owner.mdfGetValue("items")).add(item);
    return item;
  }

  @Test
  void relationsBelowTheirLowerBoundAreViolations() {
    _pkg = new OutermostPackage(BOUNDS, UUIDFactory.createUUID(), false);
    MDFObject owner = _pkg.create(TOwner.class);
    // With false an owner without items is not reported; with true it is.
    assertFalse(LowerBoundViolationUtil.hasLowerBoundViolation(owner, ITEMS, false));
    assertTrue(LowerBoundViolationUtil.hasLowerBoundViolation(owner, ITEMS, true));
    MDFObject item = item(owner);
    MDFObject other = item(owner);
    // A missing link falls below its bound of 1.
    assertTrue(LowerBoundViolationUtil.hasLowerBoundViolation(item, LINK, false));
    item.mdfSetValue("link", other);
    assertFalse(LowerBoundViolationUtil.hasLowerBoundViolation(item, LINK, false));
    item.mdfSetValue("friends", List.of(other));
    // One friend is below the bound of 2.
    assertTrue(LowerBoundViolationUtil.hasLowerBoundViolation(item, FRIENDS, false));
    // The current cardinality of friends is 1.
    assertEquals(1, LowerBoundViolationUtil.getCurrentCandinality(item, FRIENDS));
    item.mdfSetValue("friends", List.of(other, item(owner)));
    // Two friends meet the bound.
    assertFalse(LowerBoundViolationUtil.hasLowerBoundViolation(item, FRIENDS, false));
  }

  @Test
  void aLinkOnlyKnownAsProxyAndARemovedObjectAreNoViolation() {
    _pkg = new OutermostPackage(BOUNDS, UUIDFactory.createUUID(), false);
    MDFObject owner = _pkg.create(TOwner.class);
    MDFObject item = item(owner);
    MDFObject other = item(owner);
    item.mdfSetValue("link", other);
    // other is replaced by a proxy while item still links to it.
    _pkg.replaceMdfObjectByProxy(other.getUUID(), other.getXMIID(), false);

    // The link to the proxy still counts as filled.
    assertFalse(LowerBoundViolationUtil.hasLowerBoundViolation(item, LINK, false));
    assertTrue(LowerBoundViolationUtil.isLowerBoundCheckRelevant(item));
    item.refDelete();
    // After refDelete the item is no longer checked, so no violation is reported.
    assertFalse(LowerBoundViolationUtil.isLowerBoundCheckRelevant(item));
    assertFalse(LowerBoundViolationUtil.hasLowerBoundViolation(item, LINK, false));
  }
}
