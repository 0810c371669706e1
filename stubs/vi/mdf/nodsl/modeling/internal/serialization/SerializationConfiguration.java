package vi.mdf.nodsl.modeling.internal.serialization;

/**
 * Stand-in for the host's class SerializationConfiguration.
 */
public class SerializationConfiguration {
}
