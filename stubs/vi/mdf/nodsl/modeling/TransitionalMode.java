package vi.mdf.nodsl.modeling;

/**
 * Stand-in for the host's transitional mode of a metamodel namespace (written into and read
 * from the namespace URI of a model file by its name).
 */
public enum TransitionalMode {
  NONE,
  STRICT,
  TRANSITIONAL
}
