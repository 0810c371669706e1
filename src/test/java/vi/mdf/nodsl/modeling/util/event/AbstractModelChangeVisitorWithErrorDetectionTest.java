/*
 * Checks that an exception thrown by a hook is stored on the visitor and then rethrown unchanged.
 * Hooks that are not overridden do nothing, so their calls leave no exception.
 */
package vi.mdf.nodsl.modeling.util.event;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import aquintos.core.mm.container.MDFCreateChange;
import aquintos.core.mm.container.MDFDeleteChange;

import vi.mdf.nodsl.modeling.util.RunningBundle;

class AbstractModelChangeVisitorWithErrorDetectionTest {

  @BeforeAll
  static void start() {
    // The framework is started once before the tests, so the visitor can be built.
    RunningBundle.framework();
  }

  @Test
  void failureOfAHookIsKeptAndRethrown() {
    IllegalStateException problem = new IllegalStateException("hook failed");
    AbstractModelChangeVisitorWithErrorDetection<Object> visitor = new AbstractModelChangeVisitorWithErrorDetection<>() {
      @Override
      protected void internalHandleDelete(Object trigger, MDFDeleteChange<Object> change) {
        throw problem;
      }
    };

    // Create is not overridden, so even null arguments pass and no exception is kept.
    visitor.handleCreate(null, (MDFCreateChange<Object>) null);
    assertNull(visitor.getException());
    // The same exception object is both thrown to the caller and kept for getException.
    assertSame(problem, assertThrows(IllegalStateException.class, () -> visitor.handleDelete(null, null)));
    assertSame(problem, visitor.getException());
  }
}
