package aquintos.log.time;

import aquintos.log.Log;

/**
 * Stand-in for the host's stopwatch: measures the time from {@link #startTime(String)} to
 * {@link #endTime()} and writes it to the trace log.
 */
public class GTimeSupport {

  private String _label;

  private long _start;

  public void startTime(String label) {
    _label = label;
    _start = System.nanoTime();
  }

  /**
   * @return the milliseconds since the start
   */
  public long endTime() {
    long millis = (System.nanoTime() - _start) / 1_000_000;
    Log.trace("{0}: {1} ms", _label, millis);
    return millis;
  }
}
