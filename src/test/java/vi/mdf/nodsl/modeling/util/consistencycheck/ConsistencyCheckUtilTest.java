/*
 * Checks ConsistencyCheckUtil's search for errors in a nested status tree. Any status that is a
 * ConsistencyCheckStatus and not OK counts, and so does any status carrying an
 * MDFStructureException. An error from another kind of status does not count.
 */
package vi.mdf.nodsl.modeling.util.consistencycheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

import aquintos.mdf.consistencychecks.ConsistencyCheckStatus;
import com.elredor.generalStore.model.MDFStructureException;

class ConsistencyCheckUtilTest {

  /** A consistency check's result status, as the checks hand it in. */
  private static final class CheckStatus extends Status implements ConsistencyCheckStatus {

    /**
     * Severity is the only thing that differs between these statuses.
     */
    CheckStatus(int severity) {
      super(severity, "check", "result");
    }
  }

  /**
   * The children sit two levels deep beside an OK sibling, so they are only found by a recursive
   * search.
   */
  private static MultiStatus tree(IStatus... children) {
    MultiStatus outer = new MultiStatus("check", 0, "outer", null);
    MultiStatus inner = new MultiStatus("check", 0, children, "inner", null);
    outer.add(new Status(IStatus.OK, "check", "ok"));
    outer.add(inner);
    return outer;
  }

  @Test
  void errorsAreFailedCheckStatusesOrStructureExceptionsAnywhereInTheTree() {
    // An error that is not a consistency check status is not counted.
    assertFalse(ConsistencyCheckUtil.hasConsistentErrorStatus(tree(new Status(IStatus.ERROR, "check", "other"))));
    assertFalse(ConsistencyCheckUtil.hasConsistentErrorStatus(tree(new CheckStatus(IStatus.OK))));
    // A warning from a check already counts as an error.
    assertTrue(ConsistencyCheckUtil.hasConsistentErrorStatus(tree(new CheckStatus(IStatus.WARNING))));
    // The structure exception counts even inside an INFO status.
    assertTrue(ConsistencyCheckUtil.hasConsistentErrorStatus(
        tree(new Status(IStatus.INFO, "check", "structure", new MDFStructureException()))));
  }
}
