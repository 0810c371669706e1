/*
 * Checks which reuses must be synchronised when an object changes. A reuse of a counts only while
 * a is checked out, and with the replace-with-revision flag off none of a1's reuses are collected.
 */
package vi.mdf.nodsl.modeling.util.container;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.elredor.generalStore.model.GMDObject;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.Reuses;
import vi.mdf.nodsl.modeling.util.TestModel;

class MDFContainerUtilTest {

  @Test
  void reusesToSyncAreThoseWhoseRootOrCorrespondingParentIsCheckedOut() {
    TestModel model = TestModel.create();
    List<MDFObject> copies = Reuses.nestedReuses(model);
    // The composite of the first copy is the reuse of a that the nested reuses created.
    MDFObject aReuse = copies.get(0).refImmediateComposite();

    assertEquals(Set.of(model.a, aReuse), MDFContainerUtil.collectReusesToSync(model.a));
    assertEquals(Set.of(model.a1, copies.get(0)), MDFContainerUtil.collectReusesToSyncAtReplaceWithRevision(model.a1, true));
    ((GMDObject) model.a).setCheckoutStatus(false);
    assertEquals(Set.of(model.a), MDFContainerUtil.collectReusesToSync(model.a));
    assertEquals(Set.of(), MDFContainerUtil.collectReusesToSyncAtReplaceWithRevision(model.a1, false));
  }
}
