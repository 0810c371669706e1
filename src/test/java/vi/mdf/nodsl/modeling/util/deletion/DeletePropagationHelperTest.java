/*
 * Checks deletion propagation over parts in a box. Deleting a part takes its subparts and any part
 * whose required or needed ends would fall below their lower bounds. A part without write access
 * stops the whole deletion, and the propagation result sorts such parts apart from deletable ones.
 * Propagator services registered in the bundle context add objects of their own while registered.
 */
package vi.mdf.nodsl.modeling.util.deletion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import aquintos.uuid.UUIDFactory;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import host.model.MetaClass;
import host.model.MetaModel;
import host.model.OutermostPackage;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;

import vi.mdf.nodsl.modeling.util.RunningBundle;

/**
 * Parts in a box: part a (child a1) is required by b (required: exactly one part), needed by c
 * (needs: at least two parts) together with d, and needed by e together with d and f.
 */
class DeletePropagationHelperTest {

  public interface DBox extends MDFObject {
  }

  public interface DPart extends MDFObject {
  }

  /**
   * The static block registers the metamodel once per class load, before any package of it is
   * built.
   */
  private static final MetaModel METAMODEL = new MetaModel("deletionmodel", "1.0", null);

  static {
    MetaClass box = METAMODEL.addClass("Box", DBox.class, null);
    MetaClass part = METAMODEL.addClass("Part", DPart.class, null);
    part.attribute("name", MDFPrimitiveType.STRING);
    METAMODEL.composition(box, "parts", part, "box");
    METAMODEL.composition(part, "subParts", part, "parentPart");
    // The lower bounds set here, one for required and two for needs, are what the propagation
    // counts against.
    METAMODEL.multiplicity(METAMODEL.association(part, "required", 1, part, "requiredBy", -1), 1, false);
    METAMODEL.multiplicity(METAMODEL.association(part, "needs", -1, part, "neededBy", -1), 2, false);
    METAMODEL.register();
  }

  private OutermostPackage pkg;

  private DBox box;

  private DPart a, a1, b, c, d, e, f;

  private IMDFDeletion deletion;

  @BeforeEach
  void buildModel() {
    BundleContext context = RunningBundle.context();
    // The deletion implementation comes from the running bundle's service registry, not from a
    // constructor.
    deletion = context.getService(context.getServiceReference(IMDFDeletion.class));
    pkg = new OutermostPackage(METAMODEL, UUIDFactory.createUUID(), false);
    box = pkg.create(DBox.class);
    a = part(box, "a");
    a1 = part(a, "a1");
    b = part(box, "b");
    c = part(box, "c");
    d = part(box, "d");
    e = part(box, "e");
    f = part(box, "f");
    // b depends on a alone, so deleting a leaves b without its required part.
    b.mdfSetValue("required", a);
    c.mdfSetValue("needs", List.of(a, d));
    e.mdfSetValue("needs", List.of(a, d, f));
  }

  @Test
  void deletingAPartTakesItsChildrenAndThePartsThatWouldLoseARequiredEnd() {
    Set<MDFObject> toDelete = deletion.gatherObjectsToDelete(a, new NullProgressMonitor());

    // c needs a and d, and losing a leaves it one below two. e keeps d and f, two parts, so it
    // stays.
    assertEquals(Set.of(a, a1, b, c), toDelete);
  }

  @Test
  void aPropagatedPartWithoutWriteAccessStopsTheDeletion() {
    // With access checks on, b is not writable, so pulling it into the deletion fails.
    b.setCheckoutStatus(false);
    pkg.setCheckAccess(true);

    DeletionPropagationFailedException failure = assertThrows(DeletionPropagationFailedException.class,
        () -> deletion.gatherObjectsToDelete(a, new NullProgressMonitor()));
    assertSame(b, failure.getProtectedObject());

    // Asked for a and f together, the result marks b as protected and keeps only f deletable,
    // because a cannot go without b.
    DeletionPropagationCollectionResult result = deletion.getDeletePropagationResult(List.of(a, f),
        new NullProgressMonitor());
    assertEquals(Set.of(b), result.getAuthorityProtectedElements());
    assertEquals(Set.of(f), result.getDeletableElements());
  }

  @Test
  void registeredDeletionPropagatorsAddTheirObjects() {
    IDeletionPropagator withF = new IDeletionPropagator() {

      @Override
      public Set<MDFObject> propagateDeletion(MDFObject current, MDFObject objectToDelete, boolean isDeleteInContext,
          IProgressMonitor monitor) {
        // Makes f go along whenever d is the object being handled.
        return current == d ? Set.of(f) : Set.of();
      }

      @Override
      public Collection<RefObject> getAdditionalElementsToDelete(Collection<? extends RefObject> elementsToBeDeleted) {
        // Adds e once a1 is among the objects to delete, as a last step after propagation.
        return elementsToBeDeleted.contains(a1) ? List.of(e) : List.of();
      }
    };
    ServiceRegistration<IDeletionPropagator> registration = RunningBundle.context()
        .registerService(IDeletionPropagator.class, withF, null);
    try {
      // f goes with d, and so e loses two of its three needed parts
      assertEquals(Set.of(d, c, f, e), deletion.gatherObjectsToDelete(d, new NullProgressMonitor()));
      // Deleting a reaches a1, so the second hook adds e on top of a, a1, b and c.
      assertEquals(Set.of(a, a1, b, c, e), deletion.gatherObjectsToDelete(List.of(a), new NullProgressMonitor()));
    }
    finally {
      // Unregistering in finally keeps the propagator from leaking into the other tests.
      registration.unregister();
    }
    // Without the propagator f stays, so e still has a and f and is not deleted.
    assertEquals(Set.of(d, c), deletion.gatherObjectsToDelete(d, new NullProgressMonitor()));
  }

  @SuppressWarnings("unchecked")
  private DPart part(MDFObject parent, String name) {
    DPart part = pkg.create(DPart.class);
    part.mdfSetValue("name", name);
    ((List<MDFObject>) parent.mdfGetValue(parent instanceof DBox ? "parts" : "subParts")).add(part);
    return part;
  }
}
