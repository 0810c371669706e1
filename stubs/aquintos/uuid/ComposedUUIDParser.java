package aquintos.uuid;

/**
 * Stand-in for the host's class ComposedUUIDParser.
 */
public class ComposedUUIDParser {
}
