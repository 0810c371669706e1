package aquintos.deltamodel.data;

/**
 * Stand-in for the host's class BinaryModelWrapper.
 */
public class BinaryModelWrapper {
}
