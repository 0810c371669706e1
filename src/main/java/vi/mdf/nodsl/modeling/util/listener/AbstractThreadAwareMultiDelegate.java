package vi.mdf.nodsl.modeling.util.listener;

import aquintos.log.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A listener that passes the notifications to the listeners for the current thread.
 *
 * @param <T> The type of the listener to delegate the notification to.
 *
 */
public abstract class AbstractThreadAwareMultiDelegate<T> {

  /** The listeners to use for the current thread. */
  private final ThreadLocal<Collection<T>> _listeners = new ThreadLocal<>();

  /**
   * Add a new visitor for the current thread.
   *
   * @param listener the visitor
   */
  public void addListener(T listener) {

    // Each thread gets its own set, created lazily on the first add. Adding the same listener
    // twice keeps one entry, so one removal takes it out again.
    Collection<T> collection = _listeners.get();

    if (collection == null) {
      collection = new HashSet<>();
      _listeners.set(collection);
    }

    collection.add(listener);
  }

  /** Clear all visitors of the current thread. */
  public void clear() {
    // Drops the whole set for this thread, and the next add starts a new one. Other threads keep
    // their listeners.
    _listeners.remove();
  }

  /**
   * Delegate an action to all listeners of the current thread.
   *
   * @param consumer the actions
   */
  protected void delegate(Consumer<T> consumer) {

    Collection<T> collection = _listeners.get();
    // Nothing was ever added on this thread, or it was cleared, so no listener is notified.
    if (collection == null) {
      return;
    }

    // Failures are collected rather than thrown at once, so one failing listener does not keep the
    // rest from being notified.
    Map<T, RuntimeException> exceptions = new HashMap<>();

    for (T delegate : new HashSet<>(collection)) {
      try {
        consumer.accept(delegate);
      } catch (RuntimeException e) {
        Log.logException("Unexpected error while informing visitor {0}", e, new Object[] { delegate });
        exceptions.put(delegate, e);
      }
    }

    // Handling runs only after every listener has been called.
    if (!exceptions.isEmpty()) {
      handleDelegatedException(exceptions);
    }
  }

  /**
   * Remove a listener from the current thread.
   *
   * @param listener the visitor
   */
  public void removeListener(T listener) {

    final Collection<T> collection = _listeners.get();
    if (collection != null) {
      collection.remove(listener);
    }
  }

  /**
   * Handle exceptions caught while delegating.
   *
   * @param exceptions the exceptions
   */
  protected void handleDelegatedException(Map<T, RuntimeException> exceptions) {
    // By default one collected exception is rethrown, and which one follows HashMap order. The
    // others are only logged.
    throw exceptions.entrySet().iterator().next().getValue();
  }
}
