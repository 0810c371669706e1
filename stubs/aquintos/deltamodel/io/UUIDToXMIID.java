package aquintos.deltamodel.io;

/**
 * Stand-in for the host's class UUIDToXMIID.
 */
public class UUIDToXMIID {
}
