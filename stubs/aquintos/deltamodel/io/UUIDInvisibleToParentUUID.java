package aquintos.deltamodel.io;

/**
 * Stand-in for the host's class UUIDInvisibleToParentUUID.
 */
public class UUIDInvisibleToParentUUID {
}
