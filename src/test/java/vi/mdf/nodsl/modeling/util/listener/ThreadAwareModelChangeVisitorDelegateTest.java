/*
 * Checks the delegates that pass model changes, and operation start and finish calls, on to the
 * listeners added on the calling thread. Visitors that decline intermediate events are skipped for
 * changes marked intermediate. A failing visitor does not stop the others: their failures are
 * collected into one DelegateException keyed by visitor, while an operation listener's failure is
 * rethrown unchanged after the others have run. Visitors may also remove themselves while they are
 * being notified.
 */
package vi.mdf.nodsl.modeling.util.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import aquintos.core.mm.container.IModelChangeVisitor;
import aquintos.core.mm.container.MDFCreateChange;
import aquintos.core.mm.container.MDFRelationChange;
import ru.novosoft.mdf.ext.IMDFOperationStartedFinishedListener;
import vi.mdf.nodsl.modeling.util.RunningBundle;
import vi.mdf.nodsl.modeling.util.container.ModelChangeVisitor;

class ThreadAwareModelChangeVisitorDelegateTest {

  @BeforeAll
  static void start() {
    RunningBundle.framework();
  }

  @Test
  void changesReachTheVisitorsOfTheCallingThread() throws Exception {
    ThreadAwareModelChangeVisitorDelegate delegate = new ThreadAwareModelChangeVisitorDelegate();
    List<String> seen = new ArrayList<>();
    delegate.addListener(visitor("all", true, seen));
    delegate.addListener(visitor("final", false, seen));
    // Both constructor arguments are null, as only the intermediate flag matters here; setting
    // _intermediate marks the change as an intermediate one.
    MDFRelationChange<Object> intermediate = new MDFRelationChange<>(null, null);
    intermediate._intermediate = true;

    delegate.handleRelationChange(null, intermediate);
    // Only the visitor that asked for intermediate events hears the intermediate change.
    assertEquals(List.of("all"), seen);

    seen.clear();
    delegate.handleRelationChange(null, new MDFRelationChange<>(null, null));
    // A final change reaches both visitors.
    assertEquals(2, seen.size());

    seen.clear();
    // A change raised on another thread must not reach the visitors added on this one; clear then
    // removes them, so the last call on this thread records nothing either.
    Thread other = new Thread(() -> delegate.handleRelationChange(null, new MDFRelationChange<>(null, null)));
    other.start();
    other.join();
    delegate.clear();
    delegate.handleRelationChange(null, new MDFRelationChange<>(null, null));
    assertTrue(seen.isEmpty());
  }

  @Test
  void everyVisitorRunsAndAllFailuresArriveTogether() {
    ThreadAwareModelChangeVisitorDelegate delegate = new ThreadAwareModelChangeVisitorDelegate();
    List<String> seen = new ArrayList<>();
    IModelChangeVisitor<Object> first = failing(new IllegalStateException("first"));
    IModelChangeVisitor<Object> second = failing(new IllegalArgumentException("second"));
    delegate.addListener(first);
    delegate.addListener(visitor("working", true, seen));
    delegate.addListener(second);

    // The first visitor throws, yet the working one and the second failing one still run; the
    // delegate throws only after all of them were called.
    DelegateException failure = assertThrows(DelegateException.class, () -> delegate.handleCreate(null, null));

    assertEquals(List.of("working"), seen);
    // Each failure is kept under the visitor that threw it, so both messages can be matched to
    // their source.
    Map<IModelChangeVisitor<Object>, RuntimeException> failures = failure.getDelegated();
    assertEquals("first", failures.get(first).getMessage());
    assertEquals("second", failures.get(second).getMessage());
  }

  @Test
  void operationListenerFailureIsRethrownAfterTheOthersRan() {
    ThreadAwareOperationStartedFinishedListenerDelegate delegate = new ThreadAwareOperationStartedFinishedListenerDelegate();
    List<String> seen = new ArrayList<>();
    IllegalStateException problem = new IllegalStateException("broken");
    delegate.addListener(operationListener(() -> seen.add("a")));
    delegate.addListener(operationListener(() -> {
      throw problem;
    }));
    delegate.addListener(operationListener(() -> seen.add("b")));

    // The exact exception the listener threw is rethrown, not wrapped, and only after the
    // listeners before and after it both ran.
    assertSame(problem, assertThrows(IllegalStateException.class, delegate::operationStarted));
    assertEquals(2, seen.size());
  }

  /**
   * Builds a visitor that records its name on relation changes and creations, and says whether it
   * wants intermediate events.
   */
  private static IModelChangeVisitor<Object> visitor(String name, boolean intermediate, List<String> seen) {
    return new ModelChangeVisitor<>() {
      @Override
      public void handleRelationChange(Object trigger, MDFRelationChange<Object> change) {
        seen.add(name);
      }

      @Override
      public void handleCreate(Object trigger, MDFCreateChange<Object> change) {
        seen.add(name);
      }

      @Override
      public boolean notifyForIntermediateEvents() {
        return intermediate;
      }
    };
  }

  /**
   * Builds a visitor whose handleCreate throws the given exception; every other callback keeps the
   * base class behaviour.
   */
  private static IModelChangeVisitor<Object> failing(RuntimeException exception) {
    return new ModelChangeVisitor<>() {
      @Override
      public void handleCreate(Object trigger, MDFCreateChange<Object> change) {
        throw exception;
      }
    };
  }

  /**
   * Wraps a Runnable as an operation listener that runs it on start and does nothing on either
   * finish call.
   */
  private static IMDFOperationStartedFinishedListener operationListener(Runnable onStart) {
    return new IMDFOperationStartedFinishedListener() {
      @Override
      public void operationStarted() {
        onStart.run();
      }

      @Override
      public void operationFinished() {
      }

      @Override
      public void operationFinishedPostEvents() {
      }
    };
  }

  @Test
  void visitorsMayRemoveThemselvesWhileNotified() {
    ThreadAwareModelChangeVisitorDelegate delegate = new ThreadAwareModelChangeVisitorDelegate();
    List<String> seen = new ArrayList<>();
    for (String name : List.of("first", "second")) {
      delegate.addListener(new ModelChangeVisitor<>() {
        @Override
        public void handleCreate(Object trigger, MDFCreateChange<Object> change) {
          seen.add(name);
          // A visitor removing itself during notification must neither skip the second visitor nor
          // throw, so both names are recorded.
          delegate.removeListener(this);
        }
      });
    }

    delegate.handleCreate(null, null);

    assertEquals(2, seen.size());
  }
}
