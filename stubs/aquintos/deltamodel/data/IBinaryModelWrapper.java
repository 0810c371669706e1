package aquintos.deltamodel.data;

/**
 * Stand-in for the host's type IBinaryModelWrapper.
 */
public interface IBinaryModelWrapper {
}
