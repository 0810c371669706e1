/*
 * Checks that marking a tree as in scope sets the root's in-scope flag and clears its
 * out-of-scope-navigable flag. It also checks that the visitor hears of both the loaded root and a
 * child that is only a proxy.
 */
package vi.mdf.nodsl.modeling.util.scope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aquintos.mdf.scope.IScopeChangeVisitor;

import com.elredor.generalStore.model.GMDObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.TestModel;

class TreeInScopeMarkerTest {

  @Test
  void markingATreeTellsTheVisitorOfItsObjectsAndOfChildrenNotLoaded() {
    TestModel m = TestModel.create();
    String a1 = m.a1.getXMIID();
    // Turns a1 into a proxy so that the tree under a holds a child that is not loaded; a1's XMI id
    // is kept to look the proxy up afterwards.
    m.pkg.replaceMdfObjectByProxy(m.a1.getUUID(), a1, false);
    ((GMDObject) m.a).setInScope(false);
    ((GMDObject) m.a).setOutOfScopeNavigable(true);
    List<String> added = new ArrayList<>();
    IScopeChangeVisitor visitor = new IScopeChangeVisitor() {

      @Override
      public void addedToScope(Object object) {
        // Loaded objects are recorded by XMI id and anything else with a proxy prefix, so the
        // expected list tells the two kinds apart.
        added.add(object instanceof MDFObject ? ((MDFObject) object).getXMIID() : "proxy " + object);
      }

      @Override
      public void removedFromScope(Object object) {
        // not asked here
      }

      @Override
      public void addRemainingScopeRoot(MDFObject object) {
        // not asked here
      }
    };

    TreeInScopeMarker.markTreeAsInScope(m.pkg.getMdfScopeHandler(), m.a, visitor);
    assertTrue(((GMDObject) m.a).isInScope() && !((GMDObject) m.a).isOutOfScopeNavigable());
    assertEquals(List.of(m.a.getXMIID(), "proxy " + m.pkg.getProxy(a1)), added);
  }
}
