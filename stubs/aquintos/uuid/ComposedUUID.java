package aquintos.uuid;

/**
 * Stand-in for the host's class ComposedUUID.
 */
public class ComposedUUID {
}
