package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's XMI formats the model writer can produce: each has a version number
 * (its {@link #toString()}) and, for XMI 2.x, the XMI namespace URI.
 */
public enum XMIExporterVersion {
  V_1_0_0("1.0.0", null), //$NON-NLS-1$
  V_1_1_0("1.1.0", null), //$NON-NLS-1$
  V_2_5_1("2.5.1", "http://www.omg.org/spec/XMI/20131001"); //$NON-NLS-1$ //$NON-NLS-2$

  private final String _version;
  private final String _nsURI;

  XMIExporterVersion(String version, String nsURI) {
    _version = version;
    _nsURI = nsURI;
  }

  /** The newest format. */
  public static XMIExporterVersion getDefaultVersion() {
    return V_2_5_1;
  }

  /** The namespace URI of the XMI elements; null for XMI 1.x, which has none. */
  public String getNsURI() {
    return _nsURI;
  }

  @Override
  public String toString() {
    return _version;
  }
}
