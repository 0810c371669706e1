package aquintos.mdf.xmisynchronize;

/**
 * Stand-in for the host's enumeration XMIExporterVersion.
 */
public enum XMIExporterVersion {
}
