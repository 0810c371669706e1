package aquintos.uuid;

/**
 * Stand-in for the host's class ComposedUUIDUtil.
 */
public class ComposedUUIDUtil {
}
