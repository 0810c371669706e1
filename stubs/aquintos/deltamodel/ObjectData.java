package aquintos.deltamodel;

/**
 * Stand-in for the host's class ObjectData.
 */
public class ObjectData {
}
