/*
 * Checks how getTypeToSet lets an IComplexTypeSelector choose the type. Two cases skip the
 * selector: with a null selector parent class the type is not structured and the result is OK and
 * empty, and with the test-case-run system property set the new type is taken directly. A local
 * subclass supplies the parent class through its constructor.
 */
package vi.mdf.nodsl.modeling.util.structuredtypeof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aquintos.utilities.status.ResultStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

import ru.novosoft.mdf.ext.IComplexTypeSelector;
import ru.novosoft.mdf.ext.MDFClass;
import ru.novosoft.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.structuredtypeof.StoModel.SLib;
import vi.status.nodsl.base.IResultStatus;

class AbstractStructureTypeOfUpdaterTest {

  @Test
  void letsTheSelectorChooseAmongTheNewTypeAndItsReuses() {
    StoModel m = StoModel.create();
    Updater updater = new Updater(SLib.class);
    updater.setWorkspaceClass(SLib.class);
    List<Object> asked = new ArrayList<>();
    // Records every argument but packageClasses so the test can see exactly what the updater
    // passed when it asked.
    IComplexTypeSelector selector = (candidates, artifact, parentClass, packageClasses, workspaceClass, name) -> {
      asked.addAll(List.of(candidates, artifact, parentClass, workspaceClass, name));
      return new ResultStatus<>(Status.OK_STATUS, m.other);
    };

    IResultStatus<MDFObject> result = updater.getTypeToSet(m.derived, m.i, selector, "main");

    assertSame(m.other, result.getResult());
    // The candidate set holds only the new type, derived; the parent class and the workspace class
    // are both SLib because the test set both to it.
    assertEquals(List.of(Set.of(m.derived), m.i, SLib.class, SLib.class, "main"), asked);

    // without a selector parent class the type is not structured: nothing is chosen
    IResultStatus<MDFObject> notStructured = new Updater(null).getTypeToSet(m.derived, m.i, selector, "main");
    assertTrue(notStructured.isOK());
    assertNull(notStructured.getResult());
    // in a test case run the new type is taken without asking
    System.setProperty("testenv.testCaseRun", "true");
    try {
      assertSame(m.derived, updater.getTypeToSet(m.derived, m.i, selector, "main").getResult());
    }
    finally {
      // Cleared in finally so the property does not carry into later tests running in the same
      // JVM.
      System.clearProperty("testenv.testCaseRun");
    }
    // Still five entries, so the selector was asked only once: neither the not-structured call nor
    // the test-case run reached it.
    assertEquals(5, asked.size());
  }

  /** An updater as a metamodel defines it. */
  private static final class Updater extends AbstractStructureTypeOfUpdater {

    /**
     * Returned as the selector parent class; null makes the updater treat the type as not
     * structured.
     */
    private final Class<? extends RefObject> _parentClass;

    Updater(Class<? extends RefObject> parentClass) {
      _parentClass = parentClass;
      // An empty package class list is registered so the updater has package classes to hand on
      // when it asks the selector.
      addPackageClasses(new ArrayList<Class<? extends MDFClass<?>>>());
    }

    @Override
    public Class<? extends RefObject> getTypeSelectorParentClass() {
      return _parentClass;
    }
  }
}
