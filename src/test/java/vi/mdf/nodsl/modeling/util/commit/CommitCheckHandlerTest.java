/*
 * Registers ICommitChecker services with OSGi rankings and checks that CommitCheckHandler asks
 * them from the highest ranking down. Asking stops at a CANCEL, goes on past an error status, and
 * survives a checker that throws. Changes a checker makes to the environment stay, and with no
 * checkers the result is OK.
 */
package vi.mdf.nodsl.modeling.util.commit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.commit.CommitCheckEnvironment.CommitMode;

class CommitCheckHandlerTest {

  /**
   * Every registration is kept, so the checkers can be unregistered after each test and none leaks
   * into another.
   */
  private final List<ServiceRegistration<ICommitChecker>> _registrations = new ArrayList<>();

  @BeforeAll
  static void startBundle() {
    // The framework is started once for the class; its bundle context is used to register
    // services.
    RunningBundle.framework();
  }

  @AfterEach
  void unregisterCheckers() {
    _registrations.forEach(ServiceRegistration::unregister);
  }

  private void register(int ranking, ICommitChecker checker) {
    Hashtable<String, Object> properties = new Hashtable<>();
    // The ranking decides the order in which the handler asks the checkers.
    properties.put(Constants.SERVICE_RANKING, ranking);
    _registrations.add(RunningBundle.context().registerService(ICommitChecker.class, checker, properties));
  }

  @Test
  void asksTheCheckersInRankingOrderUntilOneCancels() {
    CommitCheckEnvironment environment = new CommitCheckEnvironment(null, "Commit", null, true);
    // With no checker registered the commit is possible.
    assertTrue(CommitCheckHandler.checkIfCommitPossible(environment).isOK());

    List<String> asked = new ArrayList<>();
    // Registered first with the lowest ranking, so it is asked last and here never reached.
    register(0, env -> {
      asked.add("last");
      return Status.OK_STATUS;
    });
    register(10, env -> {
      asked.add("first");
      env.setCommitMode(CommitMode.COMMIT_SINGLE_CONTEXT);
      // The error status does not stop the check, so the next checker is still asked.
      return Status.error("an error does not stop the check");
    });
    register(5, env -> {
      asked.add("second");
      return Status.CANCEL_STATUS;
    });
    // The cancel status is returned as it is, and the checker ranked 0 is skipped.
    assertSame(Status.CANCEL_STATUS, CommitCheckHandler.checkIfCommitPossible(environment));
    assertEquals(List.of("first", "second"), asked);
    // The commit mode set by the first checker stays in the environment.
    assertEquals(CommitMode.COMMIT_SINGLE_CONTEXT, environment.getCommitMode());
  }

  @Test
  void aFailingCheckerLetsTheCommitProceed() {
    register(0, env -> {
      // The exception is caught and the commit still counts as possible.
      throw new IllegalStateException("checker failed");
    });
    assertTrue(CommitCheckHandler.checkIfCommitPossible(new CommitCheckEnvironment(null, "Commit", null, false)).isOK());
  }
}
