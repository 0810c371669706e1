/*
 * Checks which model objects GModelLockUtility asks to lock for a relation edit, for an element
 * edit and for a delete. Before each test, every object of the shared TestModel has its NEW flag
 * cleared, so it counts as stored and is not skipped as new. The tests then lock the root or
 * create new objects where a case needs it.
 */
package vi.mdf.nodsl.modeling.util.modification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elredor.generalStore.model.GMDObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.model.ModelObject;

import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.TestModel;

/**
 * The shared test model, stored (its objects are no longer new): a has the child a1, targets
 * [b] (many-to-many), partner b (one end) and is core of unit (many-to-many).
 */
class GModelLockUtilityTest {

  private TestModel m;

  @BeforeEach
  void storedModel() {
    m = TestModel.create();
    // Masking out only the NEW bit keeps all other status flags as they were.
    m.root.subtree().forEach(o -> ((GMDObject) o).setObjectStatusFlags(o.getObjectStatusFlags() & ~ModelObject.NEW));
  }

  @Test
  void relationEditsLockTheEndsTheRelationNeeds() {
    // For the many-to-many "targets" relation, both ends are locked, a before b.
    assertEquals(List.of(m.a, m.b), GModelLockUtility.getObjectsToLock(m.a, m.b, "targets"));
    // For "partner", where b is the one end, only a is locked.
    assertEquals(List.of(m.a), GModelLockUtility.getObjectsToLock(m.a, m.b, "partner"));
  }

  @Test
  void editedElementsAndTheirParentsAreLockedUnlessNewOrLockedAlready() {
    ((GMDObject) m.root).setLockStatus(true);
    // created keeps its NEW flag and is left out, while its parent a is still added through a1.
    MDFObject created = m.pkg.create(TestModel.TElement.class);
    m.a.mdfSetValue("subElements", List.of(m.a1, created));

    assertEquals(Set.of(m.a1, m.a), new HashSet<>(GModelLockUtility.addElementsAndImmediateCompositeToLockList(
        List.<RefObject>of(m.a1, created))));
    assertEquals(Set.of(m.b), new HashSet<>(GModelLockUtility.addElementsAndImmediateCompositeToLockList(
        List.<RefObject>of(m.b))));
  }

  @Test
  void deletingAnElementLocksItAndItsRelationTargetsAndShareLocksItsParent() {
    Set<MDFObject> toLock = new HashSet<>();
    Set<MDFObject> toSharedLock = new HashSet<>();

    // a, its child a1 and its relation targets b and unit are locked, while its parent root only
    // gets a shared lock.
    GModelLockUtility.fillElementsForDeleteOperationToLockList(List.of(m.a), toLock, toSharedLock);

    assertEquals(Set.of(m.a, m.a1, m.b, m.unit), toLock);
    assertEquals(Set.of(m.root), toSharedLock);
  }
}
