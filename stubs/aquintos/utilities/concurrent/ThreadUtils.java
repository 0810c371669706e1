package aquintos.utilities.concurrent;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the host's thread helpers.
 */
public final class ThreadUtils {

  private ThreadUtils() {
  }

  /**
   * Runs the task in a new daemon thread.
   *
   * @return the future of the task, done when it has ended
   */
  public static Future<Void> executeInSeparateThread(Runnable task) {
    FutureTask<Void> future = new FutureTask<>(task, null);
    Thread thread = new Thread(future, "ThreadUtils-" + task.getClass().getSimpleName());
    thread.setDaemon(true);
    thread.start();
    return future;
  }
}
