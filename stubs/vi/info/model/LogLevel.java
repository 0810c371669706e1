package vi.info.model;

/**
 * Stand-in for the host's enumeration LogLevel.
 */
public enum LogLevel {
}
