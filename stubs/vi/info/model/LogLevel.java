package vi.info.model;

/**
 * Stand-in for the host's severity of an information shown in the information view.
 */
public enum LogLevel {
  WARNING,
  ERROR
}
