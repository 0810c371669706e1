package aquintos.uuid;

/**
 * Stand-in for the host's class UUIDFactory.
 */
public class UUIDFactory {
}
