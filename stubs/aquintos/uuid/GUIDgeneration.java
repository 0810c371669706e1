package aquintos.uuid;

/**
 * Stand-in for the host's class GUIDgeneration.
 */
public class GUIDgeneration {
}
