package vi.mdf.nodsl.modeling;

/**
 * Stand-in for the host's enumeration TransitionalMode.
 */
public enum TransitionalMode {
}
