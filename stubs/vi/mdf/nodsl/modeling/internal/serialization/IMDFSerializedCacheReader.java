package vi.mdf.nodsl.modeling.internal.serialization;

/**
 * Stand-in for the host's type IMDFSerializedCacheReader.
 */
public interface IMDFSerializedCacheReader {
}
